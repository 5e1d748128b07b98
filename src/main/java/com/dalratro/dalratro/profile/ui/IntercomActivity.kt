/*
 * A contact screen that collects a name and an email before opening the Intercom messenger. The
 * two fields are restored from the "Dalratro_intercom" preferences in onCreate and written back on
 * pause and before a chat starts. When the session callback reports success or sign-out,
 * refreshUserName overwrites the fields with profile data if the user is logged in. startChat
 * checks the inputs, sends them to Intercom as user attributes, saves them, closes this screen and
 * shows the messenger.
 */
package com.dalratro.dalratro.profile.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.callback.AuthHandler
import app.epoxy.models.ViewIds
import app.util2.AppLogger
import app.util2.TextFormatter
import prefs.PreferencesProvider
import com.dalratro.dalratro.R
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import org.jetbrains.anko.alert

class IntercomActivity : BaseDrawerActivity() {

    private val tag = IntercomActivity::class.java.simpleName
    /**
     * Given to initialize. Success and sign-out both refresh the fields; failures are only logged.
     */
    private val callback = object : AuthHandler {
        override fun onSuccess() {
            refreshUserName()
        }

        override fun onFailure(exception: Exception) {
            AppLogger.log(tag, "onFailure: ${CognitoPoolProvider.describe(exception)}")
        }

        override fun onSignOut() {
            refreshUserName()
        }
    }
    private var sessionHelper: AccountManager? = null

    /**
     * A missing key falls back to an empty string, so the fields start blank on first use.
     */
    private fun loadSavedContact() {
        val preferences = PreferencesProvider.getPreferences(this, "Dalratro_intercom")
        findViewById<EditText>(ViewIds.intercomName)
            .setText(preferences.getString(INTERCOM_NAME_KEY, ""))
        findViewById<EditText>(ViewIds.intercomEmail)
            .setText(preferences.getString(INTERCOM_EMAIL_KEY, ""))
    }

    /**
     * Trims every character up to and including space from both ends; apply() writes the edit
     * asynchronously.
     */
    private fun saveContact() {
        val editor: SharedPreferences.Editor =
                PreferencesProvider.getPreferences(this, "Dalratro_intercom").edit()
        editor.putString(INTERCOM_NAME_KEY, findViewById<EditText>(ViewIds.intercomName).text.toString().trim { it <= ' ' })
        editor.putString(INTERCOM_EMAIL_KEY, findViewById<EditText>(ViewIds.intercomEmail).text.toString().trim { it <= ' ' })
        editor.apply()
    }

    fun ensureSessionHelper() {
        if (sessionHelper == null) {
            sessionHelper = AccountManager(this)
        }
    }

    private fun attachSession() {
        ensureSessionHelper()
        sessionHelper?.initialize(this, callback)
    }

    private fun setupToolbarTitle() {
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(ViewIds.toolbarTitle).text =
            getString(R.string.contact_main_title)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupToolbarTitle()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupContactButton() {
        loadSavedContact()

        findViewById<RelativeLayout>(ViewIds.startChatButton).setOnClickListener {
            startChat()
        }
    }

    /**
     * The positive button has an empty action and only closes the dialog.
     */
    private fun showMissingContactDialog() {
        alert(getString(R.string.contact_missing_message),
                        getString(R.string.contact_missing_title)) {
                    positiveButton(android.R.string.yes) { }
                }.show()
    }

    private fun startChat() {
        // The name only has to be non-empty, and it is not trimmed here, so a name of only spaces
        // passes; the email must pass isValidEmail.
        if (TextUtils.isEmpty(findViewById<EditText>(
                        ViewIds.intercomName).text)
                || !TextFormatter.isValidEmail(findViewById<EditText>(
                        ViewIds.intercomEmail).text)) {
            showMissingContactDialog()
            return
        }

        // The attributes use the untrimmed field text. The email is sent as a custom attribute,
        // next to the analytics DomainUserId.
        val userAttributes = UserAttributes.Builder()
                .withName(findViewById<EditText>(
                        ViewIds.intercomName).text.toString())
                .withCustomAttribute("email", findViewById<EditText>(
                        ViewIds.intercomEmail).text.toString())
                .withCustomAttribute("DomainUserId", AnalyticsManager.domainUserId)
                .build()

        Intercom.client().updateUser(userAttributes)
        // Saved before finish; onPause also saves, so the fields are written again as the screen
        // leaves.
        saveContact()
        finish()
        Intercom.client().displayMessenger()
    }

    fun refreshUserName() {
        // Fills the fields from the "profile" dataset of the sync manager, with account values as
        // fallbacks.
        if (sessionHelper?.isLoggedIn() as Boolean) {
            val syncManager = CognitoPoolProvider.syncManager()
            val store = syncManager?.openOrCreateDataset("profile")

            findViewById<EditText>(ViewIds.intercomName)?.apply {
                // Each part falls back on its own. For example, if firstName is missing and
                // lastName is "Lee", the result is the userName followed by " Lee". If the dataset
                // is null, the text is userName and userEmail joined by a space.
                setText("${(store?.get("firstName") ?: sessionHelper?.userName)} ${(store?.get("lastName") ?: sessionHelper?.userEmail)}")
            }

            findViewById<EditText>(ViewIds.intercomEmail)?.apply {
                // The email field is filled with userId, not userEmail.
                setText(sessionHelper?.userId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intercom)
        setupToolbar()
        setupContactButton()
        attachSession()
    }

    override fun onPause() {
        super.onPause()
        saveContact()
    }

    override fun onStart() {
        super.onStart()
        sessionHelper?.startSignIn(this)
    }

    override fun onStop() {
        super.onStop()
        sessionHelper?.renewSession()
    }

    /**
     * Also passes every activity result to the session helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        sessionHelper?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Preference keys for the saved name and email, used by loadSavedContact and saveContact.
         */
        private const val INTERCOM_NAME_KEY = "intercom_name"
        private const val INTERCOM_EMAIL_KEY = "intercom_email"
    }
}
