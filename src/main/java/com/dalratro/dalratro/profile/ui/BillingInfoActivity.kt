/*
 * Edits an address profile (street, city, country, state or province, postal code and phone) held
 * in the "profile" Cognito Sync dataset and mirrored into two local preference files. onCreate
 * reads the "edit" extra, fills the country spinner, preselects the device-locale country, takes
 * name and email from intent extras and starts the AccountManager. In edit mode, onStart refills
 * the fields from the dataset. Saving puts the fields into the dataset, starts a sync and copies
 * the same values into the autofill and passenger preferences; sync success closes the screen and
 * failure shows a toast. The country listener switches between a state spinner and a free-text
 * state field, and stateSet stops it from replacing a state that selectState has just picked.
 */
package com.dalratro.dalratro.profile.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import app.account.AccountManager
import app.account.CognitoPoolProvider
import adapters.CountryAdapter
import adapters.StateAdapter
import app.analytics.AnalyticsManager
import app.autofill.AutofillDefaults
import app.base.BaseDrawerActivity
import app.cache.LocalityManager
import app.cache.WapiEventTracker
import app.callback.AuthHandler
import app.epoxy.models.ViewIds
import prefs.PreferencesProvider
import app.util2.BuildInfo
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.Record
import com.amazonaws.mobileconnectors.cognito.SyncConflict
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.dalratro.dalratro.model.booking.OptionsModel
import java.util.Locale

class BillingInfoActivity : BaseDrawerActivity() {
    private val tag = BillingInfoActivity::class.java.simpleName
    /**
     * Set from the "edit" intent extra in setupToolbar; when true, the options menu is suppressed
     * and onStart reloads the fields from the dataset.
     */
    private var editMode = false
    /**
     * Tracks whether the progress layout is showing, so setLoading can skip calls that would not
     * change anything.
     */
    private var loading = false
    /**
     * firstName, lastName and email come from intent extras in initViews, and email may be
     * replaced in loadFromDataset; each of the three is written to the dataset or preferences only
     * when non-empty, so an empty value never clears a stored one.
     */
    private var firstName = ""
    private var lastName = ""
    private var email = ""
    /**
     * Created lazily by initSyncHelper and stays null until registerSync runs from onCreate.
     */
    private var syncHelper: AccountManager? = null
    private val syncListener: AuthHandler = EmptySyncListener()
    /**
     * Set true only when selectState finds a matching state; the country listener reads it once to
     * skip rebuilding the state adapter, then clears it.
     */
    private var stateSet = false

    /**
     * Order matters: setupToolbar reads editMode, and setupCountrySpinner must install the adapter
     * before selectLocaleCountry searches it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billinginfo)
        setupToolbar()
        setupCountrySpinner()
        // Changing the selection makes the country listener show either the state spinner or the
        // state text field.
        selectLocaleCountry()
        initViews()
        registerSync()
        AnalyticsManager.trackScreenView("Billing Info Screen")
    }

    /**
     * Returning false in edit mode means no menu is shown, so the skip action is unavailable
     * there.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (editMode) {
            return false
        }
        menuInflater.inflate(R.menu.billinginfo_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (editMode) {
            return false
        }
        if (item.itemId == R.id.action_skip) {
            // Skip closes the screen without saving anything.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so in edit mode the fields are reset from the dataset each
        // time, replacing whatever was typed before the activity stopped.
        syncHelper?.startSignIn(this)
        if (editMode) {
            loadFromDataset()
        }
    }

    override fun onStop() {
        super.onStop()
        syncHelper?.renewSession()
    }

    /**
     * Name and email are stored under two key pairs each (for example "email" and "confirmEmail")
     * so both related passenger fields prefill with the same value; an empty value leaves its
     * existing keys untouched.
     */
    private fun savePrimaryPassengerName() {
        val sp = PreferencesProvider.getPreferences(this, "Dalratro_passengerinfo_settings")
        val edit = sp.edit()
        if (!TextUtils.isEmpty(firstName)) {
            edit.putString("primaryPassengerSection.primaryPassengerFirstName", firstName)
            edit.putString("firstName", firstName)
        }
        if (!TextUtils.isEmpty(lastName)) {
            edit.putString("primaryPassengerSection.primaryPassengerLastName", lastName)
            edit.putString("lastName", lastName)
        }
        if (!TextUtils.isEmpty(email)) {
            edit.putString("email", email)
            edit.putString("confirmEmail", email)
        }
        edit.apply()
    }

    /**
     * Debug only - builds labelled lines for the autofill and primary passenger preferences; nothing is output
     */
    private fun logAutofillSettings() {
        val ap = PreferencesProvider.getPreferences(this, "Dalratro_autofill_settings")
        "Autofill.AUTOFILL_SWITCH: " + ap.getBoolean("autofill_switch", AutofillDefaults.DEFAULT_AUTOFILL)
        "Autofill.FIRSTNAME: " + ap.getString("firstname", "")
        "Autofill.LASTNAME: " + ap.getString("lastname", "")
        "Autofill.EMAIL: " + ap.getString("email", "")
        "Autofill.PHONE: " + ap.getString("phone", "")
        "Autofill.ADDRESS: " + ap.getString("address", "")
        "Autofill.ADDRESS2: " + ap.getString("address2", "")
        "Autofill.CITY: " + ap.getString("city", "")
        "Autofill.COUNTRY: " + ap.getString("country", "United States")
        "Autofill.STATE: " + ap.getString("state", "")
        "Autofill.ZIPCODE: " + ap.getString("zipcode", "")

        val sp = PreferencesProvider.getPreferences(this, "Dalratro_passengerinfo_settings")
        "PassengerInfo.PRIMARY_PASSENGER_FIRSTNAME: " + sp.getString("primaryPassengerSection.primaryPassengerFirstName", "")
        "PassengerInfo.PRIMARY_PASSENGER_LASTNAME: " + sp.getString("primaryPassengerSection.primaryPassengerLastName", "")
        "PassengerInfo.BILLING_ADDRESS_EMAIL: " + sp.getString("email", "")
        "PassengerInfo.BILLING_ADDRESS_CONFIRM_EMAIL: " + sp.getString("confirmEmail", "")
        "PassengerInfo.BILLING_ADDRESS_PHONE: " + sp.getString("phoneNumber", "")
        "PassengerInfo.BILLING_ADDRESS_ADDRESS: " + sp.getString("streetAddress", "")
        "PassengerInfo.BILLING_ADDRESS_ADDRESS2: " + sp.getString("streetAddress2", "")
        "PassengerInfo.BILLING_ADDRESS_CITY: " + sp.getString("city", "")
        "PassengerInfo.BILLING_ADDRESS_COUNTRY: " + sp.getString("country", "United States")
        "PassengerInfo.BILLING_ADDRESS_STATE: " + sp.getString("stateProvince", "")
        "PassengerInfo.BILLING_ADDRESS_ZIPCODE: " + sp.getString("postalCode", "")
    }

    /**
     * The dataset is null when there is no sync manager; every field then becomes empty and the
     * country falls back to "US". Values are read from the dataset itself, not from the server.
     */
    private fun loadFromDataset() {
        val poolProvider = CognitoPoolProvider.getSyncManager()
        val dataset = poolProvider?.openOrCreateDataset("profile")

        (findViewById<View>(ViewIds.streetInput) as CustomTextInputLayout)
            .editText?.setText(dataset?.get("street") ?: "")
        (findViewById<View>(ViewIds.street2Input) as CustomTextInputLayout)
            .editText?.setText(dataset?.get("street2") ?: "")
        (findViewById<View>(ViewIds.cityInput) as CustomTextInputLayout)
            .editText?.setText(dataset?.get("city") ?: "")

        // The dataset holds country ids such as "US"; selectCountry turns the id into the
        // spinner's display name.
        val country = dataset?.get("country") ?: "US"
        selectCountry(country)
        val country_name = LocalityManager.getCountryName(country) ?: "United States"
        // When the country has a state list, selectState builds it and selects the stored code;
        // otherwise the raw stored value goes into the free-text state field.
        if (LocalityManager.hasStates(country_name)) {
            selectState(country_name, dataset?.get("stateProvince") ?: "")
        } else {
            (findViewById<View>(ViewIds.stateInput) as CustomTextInputLayout)
                .editText?.setText(dataset?.get("stateProvince") ?: "")
        }

        (findViewById<View>(ViewIds.postalCodeInput) as CustomTextInputLayout)
            .editText?.setText(dataset?.get("postalCode") ?: "")
        (findViewById<View>(ViewIds.phoneInput) as CustomTextInputLayout)
            .editText?.setText(dataset?.get("phone") ?: "")

        // Email precedence is: helper user id, then dataset email, then the intent extra already
        // in the field. For example, with an empty user id and a dataset email of "a@b", email
        // becomes "a@b".
        val datasetEmail = dataset?.get("email") ?: ""
        val userEmail = syncHelper?.getUserId() ?: ""
        if (!TextUtils.isEmpty(userEmail)) {
            email = userEmail
        } else if (!TextUtils.isEmpty(datasetEmail)) {
            email = datasetEmail
        }

        // The save helpers read back the views that were just filled, so the preferences end up
        // matching the dataset.
        if (dataset != null) {
            saveAutofillContact()
            savePrimaryPassengerName()
            saveAutofillSettings()
            savePassengerSettings()
        }
    }

    private fun trackSaveClick() {
        AnalyticsManager.trackStructuredEvent("billing_info", "click", "save_changes", "")
    }

    private fun saveChanges() {
        // The progress spinner stays visible until onSyncSuccess or onSyncFailure clears it.
        setLoading(true)

        val poolProvider = CognitoPoolProvider.getSyncManager()
        val dataset = poolProvider?.openOrCreateDataset("profile")
        if (dataset == null) {
            onSyncFailure()
            return
        }
        // The spinner shows names, but the dataset stores ids. Both an unknown name and an empty
        // result fall back to "US".
        val countryName = (findViewById<View>(ViewIds.countrySpinner) as Spinner?)
            ?.selectedItem?.toString() ?: "United States"
        var countryId = LocalityManager.getCountryId(countryName)
        if (countryId.isNullOrEmpty()) {
            countryId = "US"
        }

        if (!TextUtils.isEmpty(firstName)) {
            dataset.put("firstName", firstName)
        }
        if (!TextUtils.isEmpty(lastName)) {
            dataset.put("lastName", lastName)
        }
        if (!TextUtils.isEmpty(email)) {
            dataset.put("email", email)
        }
        // Address fields are written even when empty, so clearing a field also clears the stored
        // value.
        dataset.put(
            "street",
            (findViewById<View>(ViewIds.streetInput) as CustomTextInputLayout).editText?.text.toString()
        )
        dataset.put(
            "street2",
            (findViewById<View>(ViewIds.street2Input) as CustomTextInputLayout).editText?.text.toString()
        )
        dataset.put(
            "city",
            (findViewById<View>(ViewIds.cityInput) as CustomTextInputLayout).editText?.text.toString()
        )
        dataset.put("country", countryId)
        // Which control supplies the state depends on which one is visible. The spinner stores the
        // selected OptionsModel id, or "" if the item is not one; the text field stores the typed
        // text.
        if ((findViewById<View>(ViewIds.stateSpinnerLayout) as LinearLayout).visibility == View.VISIBLE) {
            val optionsModel = (findViewById<View>(ViewIds.stateSpinner) as Spinner)
                .selectedItem as? OptionsModel
            dataset.put("stateProvince", optionsModel?.id ?: "")
        } else {
            dataset.put(
                "stateProvince",
                (findViewById<View>(ViewIds.stateInput) as CustomTextInputLayout).editText?.text.toString()
            )
        }
        dataset.put(
            "postalCode",
            (findViewById<View>(ViewIds.postalCodeInput) as CustomTextInputLayout).editText?.text.toString()
        )
        dataset.put(
            "phone",
            (findViewById<View>(ViewIds.phoneInput) as CustomTextInputLayout).editText?.text.toString()
        )
        // Sync callbacks hand UI work to onSyncSuccess and onSyncFailure, which post it to the UI
        // thread.
        dataset.synchronize(object : Dataset.SyncCallback {
            override fun onConflict(dataset: Dataset, conflicts: List<SyncConflict>): Boolean {
                return resolveConflicts(dataset, conflicts)
            }

            override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
                return false
            }

            override fun onFailure(dse: DataStorageException) {
                // Clearing loading in onSyncFailure brings back the save button, so the user can
                // retry.
                WapiEventTracker.trackError("error:android:cognito_sync:synchronize", dse.message ?: "")
                onSyncFailure()
            }

            override fun onSuccess(dataset: Dataset, updatedRecords: List<Record>) {
                onSyncSuccess()
            }

            override fun onDatasetsMerged(dataset: Dataset, datasetNames: List<String>): Boolean {
                return true
            }
        })

        // The preferences are written right after synchronize is called, without waiting for its
        // result, so they keep the new values even when the sync fails.
        saveAutofillContact()
        savePrimaryPassengerName()
        saveAutofillSettings()
        savePassengerSettings()

        if (BuildInfo.isBetaBuild()) {
            logAutofillSettings()
        }
    }

    /**
     * Because loading starts false, the setLoading(false) call in initViews returns early and the
     * layout's initial visibilities remain.
     */
    private fun setLoading(value: Boolean) {
        if (loading == value) {
            return
        }
        loading = value
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // the progress view replaces it.
        if (value) {
            (findViewById<View>(ViewIds.saveButton) as TextView).visibility = View.INVISIBLE
            (findViewById<View>(ViewIds.saveProgressLayout) as RelativeLayout).visibility = View.VISIBLE
        } else {
            (findViewById<View>(ViewIds.saveButton) as TextView).visibility = View.VISIBLE
            (findViewById<View>(ViewIds.saveProgressLayout) as RelativeLayout).visibility = View.INVISIBLE
        }
    }

    /**
     * Takes a country id and maps it to a display name, falling back to "United States". The
     * spinner is searched linearly by name; when nothing matches, the current selection stays.
     */
    private fun selectCountry(country: String) {
        val name = LocalityManager.getCountryName(country) ?: "United States"
        val s = findViewById<View>(ViewIds.countrySpinner) as Spinner
        for (i in 0 until s.count) {
            if (s.getItemAtPosition(i) == name) {
                s.setSelection(i)
                return
            }
        }
    }

    /**
     * Same search, keyed by the device locale's country code instead of a stored id.
     */
    private fun selectLocaleCountry() {
        val countryLocale = Locale.getDefault().country
        val name = LocalityManager.getCountryName(countryLocale) ?: "United States"
        val s = findViewById<View>(ViewIds.countrySpinner) as Spinner
        for (i in 0 until s.count) {
            if (s.getItemAtPosition(i) == name) {
                s.setSelection(i)
                return
            }
        }
    }

    /**
     * Takes a country display name, not an id. It rebuilds the state adapter first, so positions
     * belong to that country, then matches the stored code's name against each OptionsModel; an
     * unknown code selects entry 0 without setting stateSet.
     */
    private fun selectState(country: String, state: String) {
        populateStates(country)
        val name = LocalityManager.getStateName(state, country)
        val s = findViewById<View>(ViewIds.stateSpinner) as Spinner
        if (name == null) {
            s.setSelection(0)
            return
        }
        for (i in 0 until s.count) {
            val optionsModel = s.getItemAtPosition(i) as OptionsModel
            if (optionsModel.name == name) {
                s.setSelection(i)
                stateSet = true
                return
            }
        }
    }

    /**
     * Does nothing if a helper already exists, so repeated calls reuse one AccountManager.
     */
    fun initSyncHelper() {
        if (syncHelper == null) {
            syncHelper = AccountManager(this)
        }
    }

    private fun registerSync() {
        if (syncHelper == null) {
            initSyncHelper()
        }
        // The listener passed here ignores every callback, so sign-in outcomes have no effect on
        // this screen.
        syncHelper?.initialize(this, syncListener)
    }

    private fun setupCountrySpinner() {
        val countryAdapter = CountryAdapter(this, LocalityManager.getCountryNames())
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<View>(ViewIds.countrySpinner) as Spinner
        spinner.adapter = countryAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val item = (findViewById<View>(ViewIds.countrySpinner) as Spinner)
                    .getItemAtPosition(position) as String
                // A non-empty state list shows the spinner. The adapter is rebuilt unless
                // selectState has just filled it, and the flag is cleared so later manual country
                // changes do rebuild it.
                if (!TextUtils.isEmpty(item) && !LocalityManager.getStates(item).isEmpty()) {
                    if (!stateSet) {
                        populateStates(item)
                    }
                    stateSet = false
                    (findViewById<View>(ViewIds.stateSpinnerLayout) as LinearLayout).visibility = View.VISIBLE
                    (findViewById<View>(ViewIds.stateInput) as CustomTextInputLayout).visibility = View.GONE
                } else {
                    (findViewById<View>(ViewIds.stateSpinnerLayout) as LinearLayout).visibility = View.GONE
                    (findViewById<View>(ViewIds.stateInput) as CustomTextInputLayout).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Replacing the adapter resets the state selection, so callers that need a particular state
     * must select it afterwards.
     */
    fun populateStates(country: String) {
        val stateAdapter = StateAdapter(this, LocalityManager.getStates(country))
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewById<View>(ViewIds.stateSpinner) as Spinner).adapter = stateAdapter
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupActionBar()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.navigationContentDescription = "back"
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val intent = intent
        // editMode is read here, so this must run before onCreateOptionsMenu and onStart depend on
        // it.
        editMode = intent.getBooleanExtra("edit", false)
    }

    private fun setupActionBar() {
        val ab = supportActionBar
        ab?.setDisplayShowTitleEnabled(false)
        val title = findViewById<View>(ViewIds.toolbarTitle) as TextView
        title.text = getString(R.string.useraccounts_billinginfo_title)
    }

    /**
     * Mirrors the form into the autofill preferences using that file's key names ("address",
     * "zipcode", "state"). In spinner mode, "state" is written only when the spinner has a
     * selected item.
     */
    private fun saveAutofillSettings() {
        val sp = PreferencesProvider.getPreferences(this, "Dalratro_autofill_settings")
        val edit = sp.edit()
        edit.putString("address", (findViewById<View>(ViewIds.streetInput) as CustomTextInputLayout).editText?.text.toString())
        edit.putString("address2", (findViewById<View>(ViewIds.street2Input) as CustomTextInputLayout).editText?.text.toString())
        edit.putString("city", (findViewById<View>(ViewIds.cityInput) as CustomTextInputLayout).editText?.text.toString())
        val countryName = (findViewById<View>(ViewIds.countrySpinner) as Spinner)
            .selectedItem?.toString() ?: "United States"
        // Unlike saveChanges, this stores the getCountryId result without a "US" fallback.
        edit.putString("country", LocalityManager.getCountryId(countryName))
        if ((findViewById<View>(ViewIds.stateSpinnerLayout) as LinearLayout).visibility == View.VISIBLE) {
            (findViewById<View>(ViewIds.stateSpinner) as Spinner?)?.let {
                it.selectedItem?.let { state ->
                    val optionsModel = state as? OptionsModel
                    edit.putString("state", optionsModel?.id ?: "")
                }
            }
        } else {
            edit.putString("state", (findViewById<View>(ViewIds.stateInput) as CustomTextInputLayout).editText?.text.toString())
        }
        edit.putString("zipcode", (findViewById<View>(ViewIds.postalCodeInput) as CustomTextInputLayout).editText?.text.toString())
        edit.putString("phone", (findViewById<View>(ViewIds.phoneInput) as CustomTextInputLayout).editText?.text.toString())
        edit.apply()
    }

    /**
     * Stores the same values as saveAutofillSettings under the passenger file's key names
     * ("streetAddress", "postalCode", "stateProvince", "phoneNumber").
     */
    private fun savePassengerSettings() {
        val sp = PreferencesProvider.getPreferences(this, "Dalratro_passengerinfo_settings")
        val edit = sp.edit()
        edit.putString("streetAddress", (findViewById<View>(ViewIds.streetInput) as CustomTextInputLayout).editText?.text.toString())
        edit.putString("streetAddress2", (findViewById<View>(ViewIds.street2Input) as CustomTextInputLayout).editText?.text.toString())
        edit.putString("city", (findViewById<View>(ViewIds.cityInput) as CustomTextInputLayout).editText?.text.toString())
        val countryName = (findViewById<View>(ViewIds.countrySpinner) as Spinner)
            .selectedItem?.toString() ?: "United States"
        edit.putString("country", LocalityManager.getCountryId(countryName))
        if ((findViewById<View>(ViewIds.stateSpinnerLayout) as LinearLayout).visibility == View.VISIBLE) {
            (findViewById<View>(ViewIds.stateSpinner) as Spinner?)?.let {
                it.selectedItem?.let { state ->
                    val optionsModel = state as? OptionsModel
                    edit.putString("stateProvince", optionsModel?.id ?: "")
                }
            }
        } else {
            edit.putString("stateProvince", (findViewById<View>(ViewIds.stateInput) as CustomTextInputLayout).editText?.text.toString())
        }
        edit.putString("postalCode", (findViewById<View>(ViewIds.postalCodeInput) as CustomTextInputLayout).editText?.text.toString())
        edit.putString("phoneNumber", (findViewById<View>(ViewIds.phoneInput) as CustomTextInputLayout).editText?.text.toString())
        edit.apply()
    }

    /**
     * Keys here are all lowercase ("firstname"), unlike the passenger file's "firstName".
     */
    private fun saveAutofillContact() {
        val sp = PreferencesProvider.getPreferences(this, "Dalratro_autofill_settings")
        val edit = sp.edit()
        if (!TextUtils.isEmpty(firstName)) {
            edit.putString("firstname", firstName)
        }
        if (!TextUtils.isEmpty(lastName)) {
            edit.putString("lastname", lastName)
        }
        if (!TextUtils.isEmpty(email)) {
            edit.putString("email", email)
        }
        edit.apply()
    }

    fun initViews() {
        (findViewById<View>(ViewIds.saveButton) as TextView).setOnClickListener {
            saveChanges()
            trackSaveClick()
        }
        setLoading(false)
        val intent = intent
        firstName = intent.getStringExtra("firstname") ?: ""
        lastName = intent.getStringExtra("lastname") ?: ""
        email = intent.getStringExtra("email") ?: ""
    }

    fun onSyncSuccess() {
        // Finishing closes the screen only after a successful sync; the save has already reached
        // the preferences.
        runOnUiThread {
            setLoading(false)
            finish()
        }
    }

    fun onSyncFailure() {
        runOnUiThread {
            setLoading(false)
            Toast.makeText(this@BillingInfoActivity, getString(R.string.error_generic_message), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Every conflict is resolved with the remote record, so server values replace local ones,
         * including those just put by saveChanges. Returning true lets the synchronization
         * continue.
         */
        fun resolveConflicts(dataset: Dataset, conflicts: List<SyncConflict>): Boolean {
            val resolved: MutableList<Record> = ArrayList()
            for (conflict in conflicts) {
                resolved.add(conflict.resolveWithRemoteRecord())
            }
            dataset.resolve(resolved)
            return true
        }
    }
}
