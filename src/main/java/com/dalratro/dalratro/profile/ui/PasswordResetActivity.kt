/*
 * Lets a user request a password reset email through a Cognito user pool, and offers Facebook and
 * Google sign-in on the same screen. onCreate sets up the toolbar, the prefilled email, the click
 * listeners and the AccountManager. The AccountManager also receives activity results and the
 * onStart and onStop calls. The send, Facebook and Google actions share the isLoading flag, which
 * blocks a new request while one is running. Results come back through forgotPasswordHandler and
 * authCallback, which switch between the reset form, email-sent and force-change layouts and may
 * close the screen.
 */
package com.dalratro.dalratro.profile.ui

import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.callback.AuthHandler
import app.base.BaseDrawerActivity
import callbacks.AuthCallback
import com.amazonaws.AmazonServiceException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import app.epoxy.models.ViewIds
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.TextFormatter

class PasswordResetActivity : BaseDrawerActivity() {

    private val simpleClassName: String = PasswordResetActivity::class.java.simpleName
    /**
     * Created by createLoginHelper and kept for the activity's lifetime; every use is null-safe,
     * so calls made before initLoginHelper runs are skipped.
     */
    private var loginHelper: AccountManager? = null
    /**
     * Shared busy flag: it is set true when a reset or social sign-in starts and cleared by the
     * callbacks, and all three actions return early while it is true.
     */
    private var isLoading: Boolean = false

    //region life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the following steps, since each one looks up views by
        // ViewIds and casts them as non-null.
        setContentView(R.layout.activity_password_reset)
        setupToolbar()
        prefillEmail()
        setupClickListeners()
        // authCallback already exists here because property initializers run when the activity is
        // constructed, before onCreate.
        initLoginHelper()
        AnalyticsManager.trackScreenView("Reset Password Screen")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to loginHelper after the framework handles it; nothing is
        // forwarded if the helper was never created.
        loginHelper?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()
        // The helper gets the activity on each start and renewSession on each stop, so these calls
        // pair with the visible lifetime of the screen.
        loginHelper?.startSignIn(this)
    }

    override fun onStop() {
        super.onStop()
        loginHelper?.renewSession()
    }
     //endregion

    //region state handling
    fun closeActivity() {
        finish()
    }

    /**
     * Set loading state and hide/show send button accordingly
     */
    fun setLoading(loading: Boolean) {
        //state is unchanged
        if (isLoading == loading) {
            // Repeated calls with the same value leave the views untouched, so callbacks can call
            // this without checking the current state.
            return
        }
        isLoading = loading

        //update ui feedback
        if (loading) {
            (findViewById<View>(ViewIds.sendButton) as TextView).visibility = View.GONE
            (findViewById<View>(ViewIds.sendProgressLayout) as RelativeLayout).visibility = View.VISIBLE
        } else {
            (findViewById<View>(ViewIds.sendButton) as TextView).visibility = View.VISIBLE
            (findViewById<View>(ViewIds.sendProgressLayout) as RelativeLayout).visibility = View.GONE
        }
    }

    /**
     * Set the force change password state
     *      welcome back visible
     */
    fun showForceChangeState() {
        (findViewById<View>(ViewIds.forceChangeLayout) as ConstraintLayout).visibility = View.VISIBLE
        (findViewById<View>(ViewIds.resetFormLayout) as ConstraintLayout).visibility = View.GONE
        (findViewById<View>(ViewIds.emailSentLayout) as ConstraintLayout).visibility = View.GONE
    }
    //endregion

    //region init
    fun setupToolbar() {
        // setSupportActionBar must run before setupToolbarTitle, which reads supportActionBar.
        setSupportActionBar(toolbar)
        setupToolbarTitle()

        // Nav Icon
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        // Gives the back arrow a label for accessibility services.
        toolbar.navigationContentDescription = "back"
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupToolbarTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        (findViewById<View>(ViewIds.toolbarTitle) as TextView).text = getString(R.string.profile_reset_password)
    }

    private fun setupClickListeners() {
        (findViewById<View>(ViewIds.sendButton) as TextView).setOnClickListener {
            sendResetEmail()
        }
        (findViewById<View>(ViewIds.closeButton) as TextView).setOnClickListener {
            closeActivity()
        }
        (findViewById<View>(ViewIds.facebookButton) as View).setOnClickListener {
            loginWithFacebook()
        }
        (findViewById<View>(ViewIds.googleButton) as View).setOnClickListener { loginWithGoogle() }

    }

    private fun initLoginHelper() {
        if (loginHelper == null) {
            createLoginHelper()
        }

        // Runs on every call, even when the helper already existed, passing the same authCallback
        // each time.
        loginHelper?.initialize(this, authCallback)
    }

    /**
     * Copies an optional "email" extra, trimmed, into the email field. Its final setLoading(false)
     * returns early on a fresh activity, because isLoading already starts false.
     */
    fun prefillEmail() {
        //email from login email
        if (intent.getStringExtra("email") != null) {
            // The null check above means the extra exists, so the empty fallback only satisfies
            // the nullable type.
            val email = TextFormatter.trimEmail(intent.getStringExtra("email") ?: "")
            (findViewById<View>(ViewIds.emailInputLayout) as CustomTextInputLayout?)?.editText?.setText(email)
        }
        // Not loading by default
        setLoading(false)
    }
   //endregion

   // region interactions
    private fun sendResetEmail() {
        // Do nothing if we are in the midst of logging in.
        if (isLoading) {
            return
        }

        // Valid Email?
        val email = TextFormatter.trimEmail(
                (findViewById<View>(ViewIds.emailInputLayout) as CustomTextInputLayout?)?.editText?.text.toString())
        // Invalid input sets the field's error text and returns before loading starts, so Cognito
        // is not called.
        if (!TextFormatter.isValidEmail(email)) {
            (findViewById<View>(ViewIds.emailInputLayout) as CustomTextInputLayout).error = getString(R.string.nativebooking_invalid_email_input)
            return
        }

        // Track
        trackSendEmailClick()

        // Call cognito
        setLoading(true)
        // Looks up the pool user by the trimmed email; the request outcome arrives in
        // forgotPasswordHandler.
        val userPool = CognitoPoolProvider.getUserPool()
        val user = userPool?.getUser(email)
        if (user != null) {
            user.forgotPasswordInBackground(forgotPasswordHandler)
        }

    }

    /**
     * Shows the spinner, then asks loginHelper to sign in with Facebook; the outcome is handled by
     * authCallback, which initLoginHelper passes to the helper.
     */
    private fun loginWithFacebook() {
        // Do nothing if already loading.
        if (isLoading) {
            return
        }
        AppLogger.log(simpleClassName, "loginFacebook")

        // Show loading state
        setLoading(true)

        // Perform FB Login
        loginHelper?.signInWith(AccountManager.Provider.FACEBOOK)
    }

    private fun loginWithGoogle() {
        // Do nothing if already loading.
        if (isLoading) {
            return
        }
        AppLogger.log(simpleClassName, "loginGoogle")

        // Show loading state
        setLoading(true)

        // Perform Google Login
        loginHelper?.signInWith(AccountManager.Provider.GOOGLE)
    }
    //endregion

    fun showEmailSentState() {
        (findViewById<View>(ViewIds.forceChangeLayout) as ConstraintLayout).visibility = View.GONE
        (findViewById<View>(ViewIds.resetFormLayout) as ConstraintLayout).visibility = View.GONE
        (findViewById<View>(ViewIds.emailSentLayout) as ConstraintLayout).visibility = View.VISIBLE
    }


    //region analytics
    private fun trackSendEmailClick() {
        // Sent only after the email passes validation, so invalid attempts are not counted.
        AnalyticsManager.trackStructuredEvent("reset_password", "click",
                "send_email", "")
    }

//  region Cognito handlers
    // Login
    private val authCallback = object : AuthHandler {
        // Clears loading on the main thread; the screen closes only if the force-change layout is
        // showing, otherwise the user stays on the current form.
        override fun onFailure(e: Exception) {
            runOnUiThread {
                setLoading(false)
                // Dismiss only while the force change password state is showing
                val resetPassVisible = (findViewById<View>(ViewIds.forceChangeLayout) as ConstraintLayout).visibility == View.VISIBLE
                if (resetPassVisible) {
                    closeActivity()
                }
            }
        }

        override fun onSuccess() {
            loginHelper?.isLoggedIn
            // Local callback for the background refresh; only its success case acts, closing the
            // screen while the force-change layout is visible.
            val authCallback = object : AuthCallback {
                override fun onRefreshSuccess() {
                    runOnUiThread {
                        // Dismiss only while the force change password state is showing
                        val resetPassVisible = (findViewById<View>(ViewIds.forceChangeLayout) as ConstraintLayout).visibility == View.VISIBLE
                        if (resetPassVisible) {
                            closeActivity()
                        }
                    }
                }

                override fun onRefreshStarted() {}
                override fun onRefreshError(message: String) {}
                override fun onRefreshCancelled() {}
            }
            val dalratroApplication = BuildInfo.getDalratroApplication(this@PasswordResetActivity)
            // The helper's provider and token are handed to clientAPIManager before the refresh
            // starts on the next lines.
            dalratroApplication?.clientAPIManager?.setCredentials(loginHelper?.provider, loginHelper?.token)
            val application = BuildInfo.getDalratroApplication(this@PasswordResetActivity)
            application?.clientAPIManager?.refreshInBackground(authCallback)
        }

        override fun onSignOut() {

        }
    }

    // Reset
    private var forgotPasswordHandler: ForgotPasswordHandler? = object : ForgotPasswordHandler {
        // Cognito has reached the code-delivery step, so the form is replaced by the email-sent
        // layout; the continuation is not used.
        override fun getResetCode(forgotPasswordContinuation: ForgotPasswordContinuation) {
            runOnUiThread {
                setLoading(false)
                showEmailSentState()
            }
        }

        // For NotAuthorizedException the exact server message decides the result: the force-change
        // message switches to the force-change layout, while the wrong-credentials message only
        // clears loading.
        override fun onFailure(e: Exception) {
            runOnUiThread {
                setLoading(false)
                when (e) {
                    is NotAuthorizedException -> {
                        AppLogger.log(simpleClassName, "NotAuthorizedException: " +
                                CognitoPoolProvider.getErrorMessage(e))
                        if ((e as AmazonServiceException).errorMessage == "Incorrect username or password.") {
                            // Wrong credentials show no message here
                        } else if (e.errorMessage == "User password cannot be reset in the current state.") {
                            AppLogger.log(simpleClassName, "FORCE_CHANGE_PASSWORD")
                            showForceChangeState()
                        }
                    }
                    is UserNotFoundException -> {
                        // An unknown account shows the not-found text under the email field.
                        AppLogger.log(simpleClassName, "UserNotFoundException: " +
                                CognitoPoolProvider.getErrorMessage(e))
                        (findViewById<View>(ViewIds.emailInputLayout) as CustomTextInputLayout).error = getString(R.string.password_reset_account_not_found)
                    }
                    else -> {
                        (findViewById<View>(ViewIds.emailInputLayout) as CustomTextInputLayout).error = "Error"
                        AppLogger.log(simpleClassName, "onFailure: " +
                                CognitoPoolProvider.getErrorMessage(e))
                    }
                }
            }
        }
    }

    /**
     * The null guard means repeated calls keep the same AccountManager instance.
     */
    fun createLoginHelper() {
        if (loginHelper == null) {
            loginHelper = AccountManager(this)
        }
    }
//endregion
}
