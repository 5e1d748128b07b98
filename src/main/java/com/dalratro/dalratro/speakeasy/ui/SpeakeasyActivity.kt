/*
 * Builds a hidden settings screen that shows build details and lets the user pick a client API
 * environment, toggle timing and booking flags, set custom endpoints, edit split-test key/value
 * pairs and adjust fake point balances. Values come from the "Dalratro_speakeasy" preferences at
 * creation and are written back by savePreferences on every pause and on each environment radio
 * change. Saving also clears the client API session, resets the Cognito pool and re-pings the
 * service on a background thread to decide whether accounts are enabled. onCreate loads
 * preferences before attaching listeners, so restoring the radio selection does not trigger a
 * save.
 */
package com.dalratro.dalratro.speakeasy.ui

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonParser
import com.dalratro.dalratro.R

import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.cache.PingManager
import app.epoxy.models.ViewIds
import app.trips.BookingScripts
import app.util2.BuildInfo
import app.util2.FeatureFlags

import config.EnvironmentDefaults
import prefs.PreferencesProvider

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import org.json.JSONObject

/**
 * Activity for hidden app functionality.
 */
class SpeakeasyActivity : BaseDrawerActivity() {

    /**
     * Fake point balances held in memory between loadPreferences and savePreferences; the buttons
     * change them in steps of 400.
     */
    private var availablePoints = 0
    private var pendingPoints = 0

    /**
     * The order matters: showBuildInfo calls loadPreferences, which must fill availablePoints and
     * pendingPoints before setupListeners calls updatePointsText, and the radio listener must be
     * attached after the saved environment is checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speakeasy)
        setupToolbar()
        showBuildInfo()
        loadEndpoints()
        setupListeners()
        loadSplitTests()
    }

    /**
     * Pausing persists everything, so split-test rows and endpoint text edited on screen are saved
     * even when no radio change happened.
     */
    override fun onPause() {
        super.onPause()
        savePreferences()
    }

    private fun setupToolbarTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(ViewIds.toolbar_title).text = getString(R.string.speakeasy_title)
    }

    /**
     * The toolbar back arrow routes through onBackPressed, so leaving this way still passes
     * through onPause and saves.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupToolbarTitle()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.navigationContentDescription = "back"
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Writes the build fields into their text views and then, through loadPreferences, restores
     * saved settings into the controls.
     */
    private fun showBuildInfo() {
        val flags = FeatureFlags(this)
        findViewById<TextView>(ViewIds.app_id_text).text = "App ID: ${BuildInfo.packageName}"
        findViewById<TextView>(ViewIds.build_type_text).text = "Build type: ${BuildInfo.buildType}"
        findViewById<TextView>(ViewIds.build_flavor_text).text = "Build flavor: ${BuildInfo.flavor}"
        findViewById<TextView>(ViewIds.app_version_text).text =
            "App version: ${BuildInfo.versionName} (build: ${BuildInfo.buildNumber})"
        findViewById<TextView>(ViewIds.git_commit_text).text = "GIT Commit: ${BuildInfo.analyticsId}"

        // hide booking, trip and endpoint controls outside beta builds
        if (!BuildInfo.isBetaBuild) {
            findViewById<CheckBox>(ViewIds.use_native_booking).visibility = View.GONE
            findViewById<CheckBox>(ViewIds.force_success).visibility = View.GONE
            findViewById<Button>(ViewIds.add_trip_0).visibility = View.GONE
            findViewById<Button>(ViewIds.add_trip_1).visibility = View.GONE
            findViewById<Button>(ViewIds.add_trip_2).visibility = View.GONE
            findViewById<Button>(ViewIds.add_trip_3).visibility = View.GONE
            findViewById<TextInputEditText>(ViewIds.wapi_custom_endpoint).visibility = View.GONE
            findViewById<TextInputEditText>(ViewIds.tix_custom_endpoint).visibility = View.GONE
        }

        loadPreferences()
    }

    /**
     * Inflates one editable key/value row and appends it to the split-test list; blank rows from
     * the add button are created with empty strings.
     */
    private fun addSplitTestRow(key: String, value: String) {
        val splitRow = LayoutInflater.from(this).inflate(R.layout.item_splittest, null)

        val titleEdit: TextInputEditText = splitRow.findViewById(R.id.splittest_key)
        val valueEdit: TextInputEditText = splitRow.findViewById(R.id.splittest_value)
        val imageRemove: ImageView = splitRow.findViewById(R.id.splittest_remove)
        // The remove icon detaches only its own row, so serializeSplitTests no longer sees it on
        // the next save.
        imageRemove.setOnClickListener {
            findViewById<LinearLayout>(ViewIds.splittest_list).removeView(splitRow)
        }

        titleEdit.setText(key)
        valueEdit.setText(value)

        findViewById<LinearLayout>(ViewIds.splittest_list).addView(splitRow)
    }

    /**
     * Adds a read-only row for a known endpoint; tapping its icon copies the URL into the matching
     * custom endpoint field, where it is validated when saved.
     */
    private fun addEndpointRow(env: String, url: String) {
        val wkeRow = LayoutInflater.from(this).inflate(R.layout.item_custom_wapi_tix, null)

        wkeRow.findViewById<TextView>(R.id.wke_env).text = env
        wkeRow.findViewById<TextView>(R.id.wke_url).text = url

        val imageFill: ImageView = wkeRow.findViewById(R.id.wke_apply)
        // Only "wapi" and "tix" get a click listener; a row with any other env value shows its URL
        // but does nothing when tapped.
        if (env == "wapi") {
            imageFill.setOnClickListener {
                findViewById<TextInputEditText>(ViewIds.wapi_custom_endpoint).setText(url)
            }
        } else if (env == "tix") {
            imageFill.setOnClickListener {
                findViewById<TextInputEditText>(ViewIds.tix_custom_endpoint).setText(url)
            }
        }

        findViewById<LinearLayout>(ViewIds.endpoint_list).addView(wkeRow)
    }

    /**
     * Collects every split-test row into a JSON object string; keys and values are trimmed, rows
     * where either is empty are dropped, and a repeated key keeps the later row, e.g. rows
     * ("a","1") and (" a ","2") give {"a":"2"}.
     */
    private fun serializeSplitTests(): String {
        val obj = JSONObject()
        val splitLayout = findViewById<LinearLayout>(ViewIds.splittest_list)
        // An empty list gives no iterations and the result is "{}".
        for (i in 0..splitLayout.childCount-1) {
            val item: View = splitLayout.getChildAt(i)
            val key: String = item.findViewById<TextInputEditText>(R.id.splittest_key).text?.toString()?.trim() ?: ""
            val value: String = item.findViewById<TextInputEditText>(R.id.splittest_value).text?.toString()?.trim() ?: ""

            if (key.isNotEmpty() && value.isNotEmpty()) {
                obj.put(key, value)
            }
        }
        return obj.toString()
    }

    /**
     * Rebuilds the split-test rows from the stored JSON object; clearing first keeps rows from
     * being duplicated, and the "{}" default yields no rows.
     */
    private fun loadSplitTests() {
        findViewById<LinearLayout>(ViewIds.splittest_list).removeAllViews()
        val rawSplitTests = PreferencesProvider.getPreferences(this, "Dalratro_speakeasy")
                .getString("custom_tests", "{}")
        val jsonResponse = JsonParser().parse(rawSplitTests).asJsonObject
        for (i in jsonResponse.keySet()) {
            val key = i as String
            val value = jsonResponse.get(key)
            // Each value is read with asString, so values written by serializeSplitTests come back
            // as their stored text.
            addSplitTestRow(key, value.asString)
        }
    }

    @Suppress("DEPRECATION")
    private fun loadPreferences() {
        // Each read uses a default, so a first launch shows unchecked boxes, empty endpoints and
        // zero points.
        val prefs = PreferencesProvider.getPreferences(this, "Dalratro_speakeasy")
        val env = prefs.getInt("clientapi_env",
                EnvironmentDefaults.DEFAULT)

        // Stored values 0 to 6 check the radio button with the same number; any other stored
        // value, including an out-of-range default, checks env 0.
        when (env) {
            0 -> findViewById<RadioButton>(ViewIds.clientapi_env_0).isChecked = true
            1 -> findViewById<RadioButton>(ViewIds.clientapi_env_1).isChecked = true
            2 -> findViewById<RadioButton>(ViewIds.clientapi_env_2).isChecked = true
            3 -> findViewById<RadioButton>(ViewIds.clientapi_env_3).isChecked = true
            4 -> findViewById<RadioButton>(ViewIds.clientapi_env_4).isChecked = true
            5 -> findViewById<RadioButton>(ViewIds.clientapi_env_5).isChecked = true
            6 -> findViewById<RadioButton>(ViewIds.clientapi_env_6).isChecked = true
            else -> findViewById<RadioButton>(ViewIds.clientapi_env_0).isChecked = true
        }

        findViewById<CheckBox>(ViewIds.clientapi_response_time).isChecked =
                prefs.getBoolean("clientapi_response_time", false)
        findViewById<CheckBox>(ViewIds.json_parse_time).isChecked =
                prefs.getBoolean("json_parse_time", false)

        findViewById<CheckBox>(ViewIds.use_native_booking).isChecked =
                prefs.getBoolean("use_native_booking", false)
        findViewById<CheckBox>(ViewIds.use_webview_booking).isChecked =
                prefs.getBoolean("use_webview_booking", false)
        findViewById<CheckBox>(ViewIds.force_success).isChecked =
                prefs.getBoolean("force_success", false)

        findViewById<TextInputEditText>(ViewIds.wapi_custom_endpoint).setText(
                prefs.getString("wapi_custom_endpoint", ""))
        findViewById<TextInputEditText>(ViewIds.tix_custom_endpoint).setText(
                prefs.getString("tix_custom_endpoint", ""))

        findViewById<CheckBox>(ViewIds.enable_fake_points).isChecked =
                prefs.getBoolean("enable_fake_points", false)
        // These counters are not tied to a view; updatePointsText shows them once setupListeners
        // runs.
        availablePoints = prefs.getInt("available_fake_points", 0)
        pendingPoints = prefs.getInt("pending_fake_points", 0)
    }

    /**
     * Fetches the known wapi and tix endpoint lists off the main thread, then adds the rows and
     * hides the loading animation on the UI thread.
     */
    private fun loadEndpoints() {
        findViewById<LinearLayout>(ViewIds.endpoint_list).removeAllViews()

        doAsync {
            // The application or its client API manager may be null, in which case the list is
            // null and no rows are added, though the loading animation is still hidden.
            val wapis = BuildInfo.getDalratroApplication(this@SpeakeasyActivity)
                ?.clientAPIManager?.wapiEndpoints
            val wtix = BuildInfo.getDalratroApplication(this@SpeakeasyActivity)
                ?.clientAPIManager?.wtixEndpoints

            uiThread {
                wapis?.forEach {where -> addEndpointRow("wapi", where) }
                wtix?.forEach {where -> addEndpointRow("tix", where) }

                findViewById<LottieAnimationView>(ViewIds.endpoint_loading).visibility = View.GONE
            }
        }
    }

    /**
     * Writes every control back to preferences, then resets the account session so the next
     * requests use the chosen environment and endpoints.
     */
    private fun savePreferences() {
        var prefs = PreferencesProvider.getPreferences(this, "Dalratro_speakeasy")
        val newPrefs = prefs.edit()

        // The first checked button wins; if none is checked, EnvironmentDefaults.DEFAULT is
        // stored.
        when {
        findViewById<RadioButton>(ViewIds.clientapi_env_0).isChecked ->
            newPrefs.putInt("clientapi_env", 0)
        findViewById<RadioButton>(ViewIds.clientapi_env_4).isChecked ->
            newPrefs.putInt("clientapi_env", 4)
        findViewById<RadioButton>(ViewIds.clientapi_env_1).isChecked ->
            newPrefs.putInt("clientapi_env", 1)
        findViewById<RadioButton>(ViewIds.clientapi_env_2).isChecked ->
            newPrefs.putInt("clientapi_env", 2)
        findViewById<RadioButton>(ViewIds.clientapi_env_3).isChecked ->
            newPrefs.putInt("clientapi_env", 3)
        findViewById<RadioButton>(ViewIds.clientapi_env_5).isChecked ->
            newPrefs.putInt("clientapi_env", 5)
        findViewById<RadioButton>(ViewIds.clientapi_env_6).isChecked ->
            newPrefs.putInt("clientapi_env", 6)
        else -> newPrefs.putInt("clientapi_env", EnvironmentDefaults.DEFAULT)
        }

        newPrefs.putString("custom_tests", serializeSplitTests())

        newPrefs.putBoolean("clientapi_response_time",
                findViewById<CheckBox>(ViewIds.clientapi_response_time).isChecked)
        newPrefs.putBoolean("json_parse_time",
                findViewById<CheckBox>(ViewIds.json_parse_time).isChecked)

        newPrefs.putBoolean("use_native_booking",
                findViewById<CheckBox>(ViewIds.use_native_booking).isChecked)
        newPrefs.putBoolean("use_webview_booking",
                findViewById<CheckBox>(ViewIds.use_webview_booking).isChecked)
        newPrefs.putBoolean("force_success",
                findViewById<CheckBox>(ViewIds.force_success).isChecked)

        newPrefs.putBoolean("enable_fake_points",
            findViewById<CheckBox>(ViewIds.enable_fake_points).isChecked)
        newPrefs.putInt("available_fake_points", availablePoints)
        newPrefs.putInt("pending_fake_points", pendingPoints)

        // A custom endpoint is kept only if the whole text matches Patterns.WEB_URL; anything
        // else, such as "not a url", is stored as an empty string.
        val wapiEp = findViewById<TextInputEditText>(ViewIds.wapi_custom_endpoint).text.toString()
        if (Patterns.WEB_URL.matcher(wapiEp).matches()) {
            newPrefs.putString("wapi_custom_endpoint", wapiEp)
        } else {
            newPrefs.putString("wapi_custom_endpoint", "")
        }

        val tixEp = findViewById<TextInputEditText>(ViewIds.tix_custom_endpoint).text.toString()
        if (Patterns.WEB_URL.matcher(tixEp).matches()) {
            newPrefs.putString("tix_custom_endpoint", tixEp)
        } else {
            newPrefs.putString("tix_custom_endpoint", "")
        }

        // commit writes synchronously, so the saved values are already stored before the Cognito
        // reset and client API refresh below run.
        newPrefs.commit()

        CognitoPoolProvider.reset(applicationContext, true)

        // dump session
        BuildInfo.getDalratroApplication(this)
            ?.clientAPIManager?.setCredentials(AccountManager.Provider.NOT_SET, "")
        BuildInfo.getDalratroApplication(this)
            ?.clientAPIManager?.refresh()

        // The ping runs on a background thread because it is a service call; its result is
        // reported to analytics, stored in PingManager, and then used to switch accounts on or
        // off.
        doAsync {
            val ping = BuildInfo.getDalratroApplication(this@SpeakeasyActivity)
                ?.clientAPIManager?.ping()
            AnalyticsManager.dispatchPingResponse(ping)
            val manager = PingManager
            manager.setPing(ping)
            // The capability check reads the ping just stored by setPing, so it must come after
            // that call.
            val accountsServiceAvailable = manager.hasCapability("accounts")

            val wAccount = AccountManager(this@SpeakeasyActivity)
            if (accountsServiceAvailable) {
                wAccount.setAccountsEnabled(true, false)
            } else {
                wAccount.setAccountsEnabled(false, false)
            }
        }
    }

    /**
     * Wires all buttons; activity holds this so the lambdas can call the activity's methods by
     * name.
     */
    private fun setupListeners() {
        val activity = this

        // Every change of environment saves at once, which also triggers the session reset and
        // ping in savePreferences.
        findViewById<RadioGroup>(ViewIds.clientapi_env_group).setOnCheckedChangeListener { _, _ ->
            activity.savePreferences()
        }

        // Each add-trip button saves a different numbered test trip through BookingScripts and
        // confirms with a short toast.
        findViewById<Button>(ViewIds.add_trip_0).setOnClickListener {
            BookingScripts.saveTestTrip(activity, 0)

            val t = Toast.makeText(activity, "Added trip to My Trips", Toast.LENGTH_SHORT)
            t.show()
        }
        findViewById<Button>(ViewIds.add_trip_1).setOnClickListener {
            BookingScripts.saveTestTrip(activity, 1)

            val t = Toast.makeText(activity, "Added trip to My Trips", Toast.LENGTH_SHORT)
            t.show()
        }
        findViewById<Button>(ViewIds.add_trip_2).setOnClickListener {
            BookingScripts.saveTestTrip(activity, 2)

            val t = Toast.makeText(activity, "Added trip to My Trips", Toast.LENGTH_SHORT)
            t.show()
        }
        findViewById<Button>(ViewIds.add_trip_3).setOnClickListener {
            BookingScripts.saveTestTrip(activity, 3)

            val t = Toast.makeText(activity, "Added trip to My Trips", Toast.LENGTH_SHORT)
            t.show()
        }

        // Both crash buttons throw on the main thread from a click handler, so tapping either
        // crashes the app.
        findViewById<Button>(ViewIds.test_crash).setOnClickListener {
            throw RuntimeException("Test Crash")
        }
        findViewById<Button>(ViewIds.crash).setOnClickListener {
            throw RuntimeException("This is a crash")
        }

        findViewById<Button>(ViewIds.add_splittest).setOnClickListener {
            addSplitTestRow("", "")
        }

        // Removal is skipped only at exactly zero; from 800 two taps give 400 and then 0, and
        // further taps change nothing.
        findViewById<Button>(ViewIds.remove_available_points).setOnClickListener {
            if (availablePoints != 0) {
                availablePoints -= 400
                updatePointsText()
            }
        }
        findViewById<Button>(ViewIds.add_available_points).setOnClickListener {
            availablePoints += 400
            updatePointsText()
        }
        findViewById<Button>(ViewIds.remove_pending_points).setOnClickListener {
            if (pendingPoints != 0) {
                pendingPoints -= 400
                updatePointsText()
            }
        }
        findViewById<Button>(ViewIds.add_pending_points).setOnClickListener {
            pendingPoints += 400
            updatePointsText()
        }
        // Shows the balances loaded by loadPreferences before any button is pressed.
        updatePointsText()
    }

    /**
     * Rewrites both point labels from the current counters; each button calls this after changing
     * a counter.
     */
    private fun updatePointsText() {
        findViewById<TextView>(ViewIds.available_points_text).text = "$availablePoints points"
        findViewById<TextView>(ViewIds.pending_points_text).text = "$pendingPoints pending points"
    }
}
