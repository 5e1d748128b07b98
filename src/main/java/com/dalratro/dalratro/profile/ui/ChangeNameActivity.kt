/*
 * Lets a signed-in user edit their first and last name, and keeps that name in step across a
 * cloud-synced "profile" dataset and two local preference files used for form autofill. On start,
 * the activity reads the dataset into two text fields. On save, it writes the fields back and
 * starts a sync whose callback either closes the screen or shows an error. It also rewrites the
 * autofill preferences at once, without waiting for the sync. The companion object makes the same
 * dataset writes without a screen, for the name, the email and a Firebase token, each with its own
 * sync callback.
 */
package com.dalratro.dalratro.profile.ui

import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.callback.AuthHandler
import app.base.BaseDrawerActivity
import app.cache.WapiEventTracker
import callbacks.AuthCallback
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.Record
import com.amazonaws.mobileconnectors.cognito.SyncConflict
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import prefs.PreferencesProvider
import app.util2.AppLogger
import app.epoxy.models.ViewIds

class ChangeNameActivity : BaseDrawerActivity() {
    private val tag = ChangeNameActivity::class.java.simpleName

    private var accountManager: AccountManager? = null
    /**
     * Mirrors which of the save button or the progress view is showing. It starts false, so the
     * setLoading(false) call in onCreate returns early and the layout's own visibility stands.
     */
    private var loading = false

    /**
     * Handed to AccountManager.initialize. Every callback is empty, so this screen ignores the
     * sign-in results.
     */
    private val listener = NoOpSaveListener()

    class NoOpSaveListener : AuthHandler {
        override fun onSuccess() {
            //no-op
        }

        override fun onSignOut() {
            //no-op
        }

        override fun onFailure(e: Exception) {
            //no-op
        }
    }

    /**
     * Each function opens or creates the same "profile" dataset, puts its keys locally and then
     * calls synchronize. When no sync manager is available, it logs and returns without writing
     * anything or calling the handler.
     */
    companion object ProfileSaver {

        /**
         * Only the email key is written here; unlike saveName, this does not touch the local
         * autofill preferences.
         */
        fun saveEmail(context: Context, email: String, uiHandler: AuthCallback) {
            AppLogger.log("CognitoSync", "saveNameInBackground")
            val syncManager = CognitoPoolProvider.getSyncManager()
            val dataset = syncManager?.openOrCreateDataset("profile") ?: let {
                AppLogger.log("CognitoSync", "Can't create dataset")
                return
            }
            dataset.put("email", email)
            val syncCallback = EmailSyncCallback(uiHandler)
            dataset.synchronize(syncCallback)
        }

        /**
         * The autofill writes run right after synchronize is started, without waiting for its
         * result, so the local preferences hold the new name even while the cloud sync is still
         * pending or has failed.
         */
        fun saveName(context: Context, firstName: String, lastName: String, uiHandler: AuthCallback) {
            AppLogger.log("CognitoSync", "saveNameInBackground")
            val syncManager = CognitoPoolProvider.getSyncManager()
            val dataset = syncManager?.openOrCreateDataset("profile") ?: let {
                AppLogger.log("CognitoSync", "Can't create dataset")
                return
            }
            dataset.put("firstName", firstName)
            dataset.put("lastName",  lastName)

            val syncCallback = NameSyncCallback(uiHandler)
            //this is where save is sent to cloud
            dataset.synchronize(syncCallback)

            //update form autofill
            updateNameInLocalAutofill(context.applicationContext, firstName, lastName)

            //update passenger form autofill as well
            updateNameInPassengerInfo(context.applicationContext, firstName, lastName)
        }

        /**
         * Keeps the name a sign-in provider gave as the profile name (dataset and autofill). A
         * provider that gives one full name and no last name ("Ann Lee", "") has it split at the
         * last space.
         */
        fun requestName(context: Context, name: String, lastName: String, uiHandler: AuthCallback) {
            // Example: name " Mary Ann Lee " with lastName "" trims to "Mary Ann Lee" and splits
            // into first "Mary Ann" and last "Lee". A single word such as "Cher" has no space and
            // stays whole with an empty last name, and a non-empty lastName leaves name unsplit.
            var first = name.trim()
            var last = lastName.trim()
            if (last.isEmpty() && first.contains(' ')) {
                last = first.substringAfterLast(' ')
                // The second trim drops extra spaces before the split point: "Mary  Lee" gives
                // "Mary" rather than "Mary ".
                first = first.substringBeforeLast(' ').trim()
            }
            saveName(context, first, last, uiHandler)
        }

        /**
         * Null or empty tokens return before the dataset is opened, so no empty token is written
         * or synced.
         */
        fun saveFirebaseToken(token: String?) {
            if (token.isNullOrEmpty()) {
                return
            }
            AppLogger.log("CognitoSync", "Update firebase token")

            val syncManager = CognitoPoolProvider.getSyncManager()
            val dataset = syncManager?.openOrCreateDataset("profile") ?: let {
                AppLogger.log("CognitoSync", "Can't create dataset")
                return
            }
            dataset.put("firebaseToken", token)

            val syncCallback = FirebaseSyncCallback()
            dataset.synchronize(syncCallback)
        }

        /**
         * Stores the name under the lowercase keys "firstname" and "lastname" in the autofill
         * file. apply() saves asynchronously, so this returns before the write reaches disk.
         */
        fun updateNameInLocalAutofill(context: Context, firstName: String, lastName: String) {
            AppLogger.log("CognitoSync", "updateNameInLocalAutofill")
            // Get an editor to make changes, put data, and then apply those changes
            val settings = PreferencesProvider.getPreferences(context, "Dalratro_autofill_settings")
            val preferencesEditor: SharedPreferences.Editor = settings.edit()
            preferencesEditor.putString("firstname", firstName)
            preferencesEditor.putString("lastname", lastName)
            preferencesEditor.apply()
        }

        /**
         * The same name goes under two key pairs in the passenger file, the dotted section keys
         * and plain firstName/lastName, so both sets always hold equal values.
         */
        fun updateNameInPassengerInfo(context: Context, firstName: String, lastName: String) {
            AppLogger.log("CognitoSync", "updateNameInPassengerInfo")
            // Get an editor to make changes, put data, and then apply those changes
            val settings = PreferencesProvider.getPreferences(context, "Dalratro_passengerinfo_settings")
            val preferencesEditor: SharedPreferences.Editor = settings.edit()
            preferencesEditor.putString("primaryPassengerSection.primaryPassengerFirstName", firstName)
            preferencesEditor.putString("primaryPassengerSection.primaryPassengerLastName", lastName)
            preferencesEditor.putString("firstName", firstName)
            preferencesEditor.putString("lastName", lastName)
            preferencesEditor.apply()
        }

        /**
         * A success is relayed to the caller's AuthCallback. A failure is logged and tracked with
         * the exception message, or with an empty string when the message is null.
         */
        class EmailSyncCallback(private val uiHandler: AuthCallback) : Dataset.SyncCallback {
            override fun onSuccess(dataset: Dataset, updatedRecords: MutableList<Record>) {
                AppLogger.log("CognitoSync", "onSuccess")
                uiHandler.onSuccess()
            }

            override fun onFailure(dse: DataStorageException) {
                AppLogger.log("CognitoSync", "onFailure: ${dse.message}")
                WapiEventTracker.trackError("error:android:cognito_sync:synchronize", dse.message ?: "")
                uiHandler.onSuccess()
            }

            override fun onDatasetsMerged(dataset: Dataset, datasetNames: MutableList<String>): Boolean {
                AppLogger.log("CognitoSync", "onDatasetsMerged")
                return true
            }

            override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
                AppLogger.log("CognitoSync", "onDatasetDeleted")
                return false
            }

            override fun onConflict(dataset: Dataset, conflicts: MutableList<SyncConflict>): Boolean {
                // Conflicts for every callback in this file are handled by
                // BillingInfoActivity.resolveConflicts.
                return BillingInfoActivity.resolveConflicts(dataset, conflicts)
            }
        }

        /**
         * Handles results the same way as EmailSyncCallback; saveName uses this one.
         */
        class NameSyncCallback(private val uiHandler: AuthCallback) : Dataset.SyncCallback {
            override fun onSuccess(dataset: Dataset, updatedRecords: MutableList<Record>) {
                AppLogger.log("CognitoSync", "onSuccess")
                uiHandler.onSuccess()
            }

            override fun onFailure(dse: DataStorageException) {
                AppLogger.log("CognitoSync", "onFailure: ${dse.message}")
                WapiEventTracker.trackError("error:android:cognito_sync:synchronize", dse.message ?: "")
                uiHandler.onSuccess()
            }

            override fun onDatasetsMerged(dataset: Dataset, datasetNames: MutableList<String>): Boolean {
                AppLogger.log("CognitoSync", "onDatasetsMerged")
                return true
            }

            override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
                AppLogger.log("CognitoSync", "onDatasetDeleted")
                return false
            }

            override fun onConflict(dataset: Dataset, conflicts: MutableList<SyncConflict>): Boolean {
                return BillingInfoActivity.resolveConflicts(dataset, conflicts)
            }
        }

        /**
         * Has no caller to notify: success is only logged, and failure is logged and tracked.
         */
        class FirebaseSyncCallback : Dataset.SyncCallback {
            override fun onSuccess(dataset: Dataset, updatedRecords: MutableList<Record>) {
                AppLogger.log("CognitoSync", "onSuccess")
            }

            override fun onFailure(dse: DataStorageException) {
                AppLogger.log("CognitoSync", "onFailure: ${dse.message}")
                WapiEventTracker.trackError("error:android:cognito_sync:synchronize", dse.message ?: "")
            }

            override fun onDatasetsMerged(dataset: Dataset, datasetNames: MutableList<String>): Boolean {
                AppLogger.log("CognitoSync", "onDatasetsMerged")
                return true
            }

            override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
                AppLogger.log("CognitoSync", "onDatasetDeleted")
                return false
            }

            override fun onConflict(dataset: Dataset, conflicts: MutableList<SyncConflict>): Boolean {
                return BillingInfoActivity.resolveConflicts(dataset, conflicts)
            }
        }
    }

    /**
     * onCreate runs before onStart, so initAccountManager has created the account manager by the
     * time onStart calls startSignIn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_name)
        setupNavigation()
        findViewById<TextView>(ViewIds.saveButton).setOnClickListener { onSaveClick() }

        setLoading(false)
        initAccountManager()

        AnalyticsManager.trackScreenView("Change Name Screen")
    }

    /**
     * This runs on every return to the foreground, so the fields are refilled from the dataset
     * each time, replacing any unsaved text.
     */
    override fun onStart() {
        super.onStart()
        accountManager?.startSignIn(this@ChangeNameActivity)

        loadFromDataset()
    }

    override fun onStop() {
        super.onStop()

        accountManager?.renewSession()
    }

    /**
     * Request a read from dataset and prepopulate into views if non-null
     */
    private fun loadFromDataset() {
        // With no sync manager, the dataset is null and both fields are cleared to empty strings.
        // A record missing from the dataset likewise gives an empty field.
        val syncManager = CognitoPoolProvider.getSyncManager()
        val dataset = syncManager?.openOrCreateDataset("profile")
        findViewById<CustomTextInputLayout>(ViewIds.firstNameLayout).editText
                ?.setText(dataset?.get("firstName") ?: "")
        findViewById<CustomTextInputLayout>(ViewIds.lastNameLayout).editText
                ?.setText(dataset?.get("lastName") ?: "")

        //also update autofill
        dataset?.let {
            // Reads back the fields just filled, so autofill receives the dataset values, or ""
            // for absent records.
            val firstName = findViewById<CustomTextInputLayout>(ViewIds.firstNameLayout).editText?.text.toString()
            val lastName = findViewById<CustomTextInputLayout>(ViewIds.lastNameLayout).editText?.text.toString()
            updateNameInLocalAutofill(applicationContext, firstName, lastName)
            updateNameInPassengerInfo(applicationContext, firstName, lastName)
        }
    }

    /**
     * The click is tracked right after the save starts, not after the sync completes.
     */
    private fun onSaveClick() {
        saveChanges()

        trackSaveClick()
    }

    private fun trackSaveClick() {
        AnalyticsManager.trackStructuredEvent("change_name", "click", "save_changes", "")
    }

    /**
     * The progress view is shown first. If the dataset can't be opened, onSyncFailure hides it
     * again and shows the error toast, and nothing is written.
     */
    private fun saveChanges() {
        setLoading(true)

        val syncManager = CognitoPoolProvider.getSyncManager()
        val dataset = syncManager?.openOrCreateDataset("profile") ?: return onSyncFailure()

        val firstName = findViewById<CustomTextInputLayout>(ViewIds.firstNameLayout).editText?.text.toString()
        val lastName = findViewById<CustomTextInputLayout>(ViewIds.lastNameLayout).editText?.text.toString()
        dataset.put("firstName", firstName)
        dataset.put("lastName", lastName)

        // The sync result decides whether the screen closes (success) or stays open with an error
        // toast (failure).
        dataset.synchronize(object : Dataset.SyncCallback {
            override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
                AppLogger.log(tag, "onDatasetDeleted")
                return false
            }

            override fun onFailure(dse: DataStorageException) {
                AppLogger.log(tag, "onFailure: ${dse.message}")
                WapiEventTracker.trackError("error:android:cognito_sync:synchronize", dse.message ?: "")
                onSyncFailure()
            }

            override fun onDatasetsMerged(dataset: Dataset, datasetNames: MutableList<String>): Boolean {
                AppLogger.log(tag, "onDatasetsMerged")
                return true
            }

            override fun onSuccess(dataset: Dataset, updatedRecords: MutableList<Record>) {
                AppLogger.log(tag, "onSuccess")
                onSyncSuccess()
            }

            override fun onConflict(dataset: Dataset, conflicts: MutableList<SyncConflict>): Boolean {
                return BillingInfoActivity.resolveConflicts(dataset, conflicts)
            }
        })

        //update form autofill
        updateNameInLocalAutofill(applicationContext, firstName, lastName)

        //update passenger form autofill as well
        updateNameInPassengerInfo(applicationContext, firstName, lastName)

        // The identify event carries the new name while the sync is still pending. The user id is
        // null when there is no account manager.
        WapiEventTracker.trackIdentify(this, "account_update", firstName, lastName, accountManager?.getUserId())
    }

    /**
     * Sync callbacks may arrive off the main thread, so the view changes and finish are posted
     * with runOnUiThread; onSyncFailure does the same.
     */
    fun onSyncSuccess() {
        runOnUiThread {
            finishActivity()
        }
    }

    fun onSyncFailure() {
        runOnUiThread {
            showSyncError()
        }
    }

    /**
     * Creates the AccountManager once; later calls keep the existing instance.
     */
    fun ensureAccountManager() {
        if (null == accountManager) {
            accountManager = AccountManager(this)
        }
    }

    private fun finishActivity() {
        setLoading(false)
        finish()
    }

    private fun showSyncError() {
        setLoading(false)
        Toast.makeText(this, getString(R.string.error_generic_message), Toast.LENGTH_LONG).show()
    }

    /**
     * Returns early when the state is unchanged, so repeated calls leave the views alone. The
     * button and the progress view are always set to opposite states, and INVISIBLE keeps each
     * one's layout space, so the toolbar does not shift.
     */
    private fun setLoading(isLoading: Boolean) {
        if (loading == isLoading) {
            return
        }

        loading = isLoading
        if (isLoading) {
            findViewById<TextView>(ViewIds.saveButton).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(ViewIds.saveProgress).visibility = View.VISIBLE
        }
        else {
            findViewById<TextView>(ViewIds.saveButton).visibility = View.VISIBLE
            findViewById<RelativeLayout>(ViewIds.saveProgress).visibility = View.INVISIBLE
        }
    }

    /**
     * Runs once per onCreate, and the account manager is initialized with the no-op listener.
     */
    private fun initAccountManager() {
        if (accountManager == null)
            ensureAccountManager()
        accountManager?.initialize(this, listener)
    }

    /**
     * Hiding the action bar title leaves only the toolbarTitle text, set from the string resource,
     * on screen.
     */
    private fun setupToolbar() {
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
        }
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.useraccounts_name_title)
    }

    /**
     * The toolbar becomes the support action bar first, so that supportActionBar in setupToolbar
     * refers to it. The back icon then calls onBackPressed.
     */
    fun setupNavigation() {
        //find the toolbar to update it. add back button to nav bar
        setSupportActionBar(toolbar)
        setupToolbar()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
