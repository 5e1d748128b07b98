/*
 * Lets a signed-in user change their password. The save button validates the old and new password
 * fields, looks up the current session's user in the Cognito user pool and calls
 * changePasswordInBackground with authHandler. While the request runs, setLoading swaps the save
 * button for a progress view. The handler's results are posted back to the UI thread, where they
 * either close the screen or show an error. The session helper is built in onCreate through
 * attachSession and used again in onStart and onStop with a callback that ignores every event.
 */
package com.dalratro.dalratro.profile.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.callback.AuthHandler
import app.epoxy.models.ViewIds
import app.util2.AppLogger
import app.util2.TextFormatter
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.layout.CustomTextInputLayout

class ChangePasswordActivity : BaseDrawerActivity() {

    private val tag = ChangePasswordActivity::class.java.simpleName
    private var sessionHelper: AccountManager? = null
    /**
     * Tracks which of the save button and the progress view is showing, so setLoading can skip
     * repeated calls with the same value.
     */
    private var isLoading = false
    /**
     * Passed to initialize so that session events have no effect on this screen.
     */
    private val noOpCallback = NoOpCallback()

    /**
     * AuthHandler whose three callbacks do nothing.
     */
    class NoOpCallback : AuthHandler {
        override fun onSuccess() {
        }

        override fun onFailure(exception: Exception) {
        }

        override fun onSignOut() {
        }
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupToolbarTitle()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupToolbarTitle() {
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(ViewIds.toolbarTitle)
            .text = getString(R.string.useraccounts_password_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        setupToolbar()

        // Validation runs first, then the analytics event is sent, so a click is tracked even when
        // validation returns early.
        findViewById<TextView>(ViewIds.saveButton).setOnClickListener {
            validateAndChangePassword()
            trackSaveClick()
        }

        setLoading(false)
        attachSession()
        AnalyticsManager.trackScreenView("Change Password Screen")
    }

    override fun onStart() {
        super.onStart()
        // sessionHelper is set by attachSession in onCreate, which runs before onStart.
        sessionHelper?.startSignIn(this)
    }

    override fun onStop() {
        super.onStop()
        sessionHelper?.renewSession()
    }

    private fun trackSaveClick() {
        AnalyticsManager.trackStructuredEvent("change_password","click","save_changes", "")
    }

    /**
     * Creates the AccountManager once; later calls keep the existing instance.
     */
    fun ensureSessionHelper() {
        if (sessionHelper == null) {
            sessionHelper = AccountManager(this)
        }
    }

    private fun attachSession() {
        ensureSessionHelper()
        sessionHelper?.initialize(this, noOpCallback)
    }

    /**
     * Returns early when the state is unchanged, so only a real change touches the two views.
     */
    fun setLoading(loading: Boolean) {
        if (isLoading == loading) {
            return
        }

        isLoading = loading

        if (loading) {
            findViewById<TextView>(ViewIds.saveButton).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(ViewIds.saveProgress)
                .visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.saveButton).visibility = View.VISIBLE
            findViewById<RelativeLayout>(ViewIds.saveProgress)
                .visibility = View.INVISIBLE
        }
    }

    /**
     * Posted to the UI thread because authHandler calls it from the password-change callback;
     * finish then closes the screen.
     */
    fun onPasswordChanged() {
        runOnUiThread {
            setLoading(false)
            finish()
        }
    }

    /**
     * Callback for changePasswordInBackground; its UI work is wrapped in runOnUiThread so that it
     * runs on the main thread.
     */
    private val authHandler = object : GenericHandler {
        override fun onSuccess() {
            onPasswordChanged()
        }

        override fun onFailure(exception: Exception) {
            runOnUiThread {
                setLoading(false)

                // NotAuthorizedException is shown as a wrong old password on that field. Any other
                // exception gets a generic toast and is logged.
                if (exception is NotAuthorizedException) {
                    findViewById<CustomTextInputLayout>(ViewIds.oldPasswordInput).error = getString(R.string.useraccounts_incorrect_password)
                } else {
                    Toast.makeText(
                        this@ChangePasswordActivity,
                        getString(R.string.error_generic_message),
                        Toast.LENGTH_LONG
                    ).show()
                    AppLogger.log(tag, "onFailure: ${CognitoPoolProvider.describe(exception)}")
                }

            }
        };
    }

    private fun validateAndChangePassword() {
        // If a layout has no EditText, the safe call yields null, and toString() turns that into
        // the text "null", which then goes through validation.
        val oldPassword = findViewById<CustomTextInputLayout>(ViewIds.oldPasswordInput).editText?.text.toString()
        val proposedPassword =
            findViewById<CustomTextInputLayout>(ViewIds.newPasswordInput).editText?.text.toString()

        // The old password uses the same rule as the new one. A failure here returns before the
        // new password is checked, so at most one field error appears per click. Passing clears
        // any earlier error.
        if (!TextFormatter.isValidPassword(oldPassword)) {
            findViewById<CustomTextInputLayout>(ViewIds.oldPasswordInput).error =
                getString(R.string.useraccounts_incorrect_password)
            return
        } else {
            findViewById<CustomTextInputLayout>(ViewIds.oldPasswordInput).isErrorEnabled =
                false
        }

        if (!TextFormatter.isValidPassword(proposedPassword)) {
            findViewById<CustomTextInputLayout>(ViewIds.newPasswordInput).error =
                getString(R.string.useraccounts_password_requirements)
            return
        } else {
            findViewById<CustomTextInputLayout>(ViewIds.newPasswordInput).isErrorEnabled =
                false
        }

        // Check to see that the current user is signed in.
        if (TextUtils.isEmpty(CognitoPoolProvider.currentSession()?.username)) {
            return
        }

        // Loading starts only after every check has passed, so each early return leaves the save
        // button visible.
        setLoading(true)

        // The request is sent only when both userPool() and getUser return non-null; otherwise the
        // safe-call chain stops.
        CognitoPoolProvider.userPool()?.getUser(CognitoPoolProvider.currentSession()?.username
        )
            ?.changePasswordInBackground(oldPassword, proposedPassword, authHandler)
    }
}
