/*
 * Runs the create-account screen, which offers email and password sign-up plus Facebook, Google
 * and Apple sign-in, with results reported back through the authCallback object. For email, the
 * entered credentials are first tried as a Cognito sign-in. A success means the account already
 * exists and an error is shown, while a UserNotFoundException opens the sign-up flow for a result
 * with request code 1. Facebook and Google successes register the account and hand its credentials
 * to the app's client API manager, and once that refresh reports ready, ensureProfileName collects
 * a missing name before the screen closes. The loading flag, changed only through setLoading,
 * drives the button and spinner and blocks repeated email submissions.
 */
package com.dalratro.dalratro.profile.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.analytics.AnalyticsManager
import auth.apple.AppleSignInModel
import auth.apple.AppleUser
import applesignin.AppleSignInConfig
import applesignin.AppleSignInResult
import applesignin.setUpSignInWithAppleOnClick
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.base.BaseDrawerActivity
import callbacks.AuthCallback
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton
import org.jetbrains.anko.alert
import analytics.FacebookEventLogger
import app.callback.AppleAuth
import app.callback.AuthHandler
import signup.signUpIntent
import app.cache.WapiEventTracker
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.TextFormatter
import app.epoxy.models.ViewIds

class SignUpActivity : BaseDrawerActivity() {

    /**
     * Log tag for the AppLogger calls made from this class.
     */
    private val className: String = SignUpActivity::class.java.simpleName

    /**
     * True while a sign-in or account check is pending. It is changed only through setLoading and
     * checked by attemptCreateAccount so that extra taps are ignored.
     */
    private var loading = false
    /**
     * Read from the launching intent. When true, the close button replaces the skip button, and
     * the value is passed on to LoginActivity.
     */
    private var launchedFromProfile = false
    /**
     * Created once by createAuthManager and initialized with authCallback in startAuthCallback.
     * Every later use is null-safe, so a call made while it is still null does nothing.
     */
    private var authManager: AccountManager? = null

    // Set when the sign-up screen was cancelled; the next auth result is then ignored.
    private var nameChangeCancelled = false

    /**
     * Receives sign-in outcomes from authManager. The branch taken depends on authManager's
     * current provider, not on which button was tapped.
     */
    private val authCallback: AuthHandler = object : AuthHandler {
        override fun onSuccess() {
            // A session restored while this screen is closing (sign-up finished in step 2) is the
            // new account, not a probe of an existing one.
            if (isFinishing) return
            if (nameChangeCancelled) {
                nameChangeCancelled = false
                return
            }
            val provider = authManager?.provider
            // For email the sign-in is only a probe: succeeding with the entered credentials means
            // the address already has an account, so loading stops and the error that links to
            // login is shown.
            if (provider == AccountManager.Provider.COGNITO) {
                setLoading(false)
                showAlreadyHaveAccountError()
            } else if (provider == AccountManager.Provider.FACEBOOK) {
                // Facebook and Google successes go on to register the account, with the overlay
                // shown while that work runs.
                finishFacebookAccount()
                findViewById<RelativeLayout>(ViewIds.loadingOverlay).visibility = View.VISIBLE
            } else if (provider == AccountManager.Provider.GOOGLE) {
                finishGoogleAccount()
                findViewById<RelativeLayout>(ViewIds.loadingOverlay).visibility = View.VISIBLE
            }
        }

        // Posted to the UI thread because setLoading changes views.
        override fun onSignOut() {
            runOnUiThread { setLoading(false) }
        }

        override fun onFailure(e: Exception) {
            // The flag is shared with onSuccess, so whichever result arrives first after a
            // cancellation is dropped and clears the flag.
            if (nameChangeCancelled) {
                nameChangeCancelled = false
                return
            }
            runOnUiThread {
                setLoading(false)
                if (authManager?.provider == AccountManager.Provider.COGNITO) {
                    // UserNotFoundException means the email is free, so the sign-up flow starts.
                    // NotAuthorizedException means the address is known but the credentials were
                    // refused, which is treated as an existing account.
                    if (e is UserNotFoundException) {
                        AppLogger.log(className, "No account with this username")
                        continueCreateAccount()
                    } else if (e is NotAuthorizedException) {
                        AppLogger.log(className, "Problem with the credentials")
                        showAlreadyHaveAccountError()
                    } else {
                        AppLogger.log(className, "onFailure: " + CognitoPoolProvider.errorMessage(e))
                    }
                } else if (authManager?.provider == AccountManager.Provider.FACEBOOK) {
                    onFacebookFailure(e)
                } else if (authManager?.provider == AccountManager.Provider.GOOGLE) {
                    onGoogleFailure(e)
                } else {
                    AppLogger.log(className, "onFailure: continue?")
                    AppLogger.log(className, "onFailure printStackTrace: " + e.printStackTrace())
                    AppLogger.log(className, "onFailure Active Provider: " + authManager?.provider)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The intent extra is read before setupViews because the view visibilities depend on it.
        // Listeners are bound only after setupViews has inflated the layout.
        readLaunchedFromProfile()
        super.onCreate(savedInstanceState)
        setupViews()
        bindClickListeners()
        startAuthCallback()
        AnalyticsManager.trackScreenView("Signup Screen")

        // The Apple flow reads its client id and redirect URI from resources and requests every
        // scope and response type.
        val clientId = getString(R.string.apple_client_id)
        val redirectUri = getString(R.string.apple_redirect_uri)
        val config = AppleSignInConfig.Builder()
                .clientId(clientId)
                .redirectUri(redirectUri)
                .scope(AppleSignInConfig.Scope.ALL)
                .responseType(AppleSignInConfig.ResponseType.ALL)
                .build()

        // The library button stays hidden. The visible appleButton forwards a click to it through
        // triggerAppleSignIn, which also starts the loading state.
        findViewById<SignInWithAppleButton>(ViewIds.signInWithAppleButton).visibility = View.GONE
        findViewById<SignInWithAppleButton>(ViewIds.signInWithAppleButton).setUpSignInWithAppleOnClick(supportFragmentManager, config) { appleSignInResponse ->
            when {
                appleSignInResponse is AppleSignInResult.Success -> {
                    // The result carries the user as a JSON string, which Gson parses into
                    // AppleUser before it is bundled with the authorization code and id token; the
                    // sign-in is started only if authManager exists.
                    val appleUser = Gson().fromJson(appleSignInResponse.user, AppleUser::class.java)
                    val appleSignInModel = AppleSignInModel(appleSignInResponse.authorizationCode, appleSignInResponse.idToken, appleUser)
                    authManager?.also { handler ->
                        AppleAuth.signIn(this, handler, appleSignInModel)
                    }
                }
                appleSignInResponse is AppleSignInResult.Error -> {
                    Toast.makeText(this, getString(R.string.error_generic_message), Toast.LENGTH_LONG).show()
                    // The error and cancel branches both reset the loading state that
                    // triggerAppleSignIn set. A null exception message is reported as an empty
                    // string.
                    AppleAuth.onCreateAccountError(appleSignInResponse.exception.message ?: "")
                    setLoading(false)
                }
                appleSignInResponse is AppleSignInResult.Cancelled -> {
                    setLoading(false)
                }
            }
        }
    }

    private fun readLaunchedFromProfile() {
        launchedFromProfile = intent.getBooleanExtra("launchedFromProfile", false)
    }

    /**
     * Inflates the layout, so it must run before any findViewById call. The final
     * setLoading(false) changes nothing on first use, because loading already starts false and
     * setLoading returns early on an unchanged value.
     */
    fun setupViews() {
        setContentView(R.layout.activity_signup_create_account)

        findViewById<TextView>(ViewIds.skipButton).visibility = if (launchedFromProfile) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(ViewIds.closeButton).visibility = if (launchedFromProfile) View.VISIBLE else View.INVISIBLE
        findViewById<LinearLayout>(ViewIds.hiddenLayout).visibility = View.GONE
        findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).helperText = getString(R.string.useraccounts_password_requirements)
        findViewById<TextView>(ViewIds.accountErrorText).visibility = View.GONE
        setLoading(false)
    }

    /**
     * loginButton starts account creation, while signUpButton and the error text both open the
     * login screen.
     */
    private fun bindClickListeners() {
        findViewById<TextView>(ViewIds.skipButton).setOnClickListener { skipAccountCreation() }
        findViewById<View>(ViewIds.appleButton).setOnClickListener { triggerAppleSignIn() }
        findViewById<View>(ViewIds.facebookButton).setOnClickListener { startFacebookSignIn() }
        findViewById<View>(ViewIds.googleButton).setOnClickListener { startGoogleSignIn() }
        findViewById<TextView>(ViewIds.loginButton).setOnClickListener { attemptCreateAccount() }
        findViewById<TextView>(ViewIds.signUpButton).setOnClickListener { navigateToLogin() }
        findViewById<TextView>(ViewIds.accountErrorText).setOnClickListener { navigateToLogin() }
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener { finish() }
    }

    /**
     * Records the skip with an empty label and empty details, then closes without creating an
     * account.
     */
    private fun skipAccountCreation() {
        AnalyticsManager.trackStructuredEvent(
            "user_accounts",
            "skip_create_account",
            "",
            ""
        )
        finish()
    }

    private fun triggerAppleSignIn() {
        setLoading(true)
        findViewById<SignInWithAppleButton>(ViewIds.signInWithAppleButton).performClick()
    }

    private fun startFacebookSignIn() {
        setLoading(true)
        authManager?.signInWith(AccountManager.Provider.FACEBOOK)
    }

    private fun startGoogleSignIn() {
        setLoading(true)
        authManager?.signInWith(AccountManager.Provider.GOOGLE)
    }

    /**
     * Validation runs first, so a failed check leaves the field errors visible and never starts
     * loading. Valid credentials go to a Cognito sign-in whose result authCallback interprets.
     */
    private fun attemptCreateAccount() {
        if (loading) return
        if (!validateInputs()) return

        val email = getEmailText()
        val password = findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).editText?.text.toString()
        setLoading(true)
        authManager?.signInWith(AccountManager.Provider.COGNITO, email, password)
    }

    /**
     * The typed email is carried over only when non-empty. This screen then finishes, so Back does
     * not return to it.
     */
    private fun navigateToLogin() {
        val email = getEmailText()
        val intent = Intent(this, LoginActivity::class.java).apply {
            putExtra("launchedFromProfile", launchedFromProfile)
            if (!TextUtils.isEmpty(email)) putExtra("email", email)
        }
        startActivity(intent)
        finish()
    }

    /**
     * The && short-circuits: when the email is invalid, the password field is not checked and its
     * error state stays as it was.
     */
    private fun validateInputs(): Boolean {
        return validateEmailField() && validatePasswordField()
    }

    /**
     * Empty input gets the required-field message, other invalid input gets the email-format
     * message, and a valid email clears the error. The return value is the validator's result
     * alone.
     */
    private fun validateEmailField(): Boolean {
        val email = getEmailText()
        val valid = TextFormatter.isValidEmail(email)
        when {
            TextUtils.isEmpty(email) -> findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).error = getString(R.string.nativebooking_invalid_required_input)
            !valid -> findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).error = getString(R.string.nativebooking_invalid_email_input)
            else -> findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).isErrorEnabled = false
        }
        return valid
    }

    private fun validatePasswordField(): Boolean {
        val password = getPasswordText()
        val valid = TextFormatter.isValidPassword(password)
        if (!valid) {
            findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).error = getString(R.string.useraccounts_password_requirements)
        } else {
            findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).isErrorEnabled = false
        }
        return valid
    }

    /**
     * Trimmed, so leading and trailing spaces are not counted by isValidPassword or sent to the
     * sign-up flow.
     */
    private fun getPasswordText(): String {
        return findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).editText?.text.toString().trim()
    }

    /**
     * Clears the Cognito session left by the probing sign-in, then shows the tappable error text
     * that links to login.
     */
    fun showAlreadyHaveAccountError() {
        authManager?.clearCognitoSession()
        findViewById<TextView>(ViewIds.accountErrorText).visibility = View.VISIBLE

        val text = SpannableString(getString(R.string.useraccounts_error_already_have_account1) + " " + getString(R.string.useraccounts_error_already_have_account2))
        // Only the second string is underlined. For a first part of 10 characters and a second of
        // 7, the text is 18 long and the span covers 11 to 18.
        text.setSpan(UnderlineSpan(), text.length - getString(R.string.useraccounts_error_already_have_account2).length, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(ViewIds.accountErrorText).text = text
    }

    /**
     * Records the account creation, identifies the user, gives the client API manager the provider
     * and token, then starts a background refresh whose callback decides what the user sees next.
     */
    fun finishFacebookAccount() {
        authManager?.isLoggedIn

        val callback = object : AuthCallback {
            // Once the refresh reports the account ready, the profile name is checked on the UI
            // thread.
            override fun onAccountReady() {
                runOnUiThread { ensureProfileName() }
            }

            override fun onError(message: String) {
                // No alert is shown once the activity is finishing. Confirming the alert closes
                // the screen.
                if (!isFinishing) {
                    runOnUiThread {
                        alert(message, getString(R.string.error_generic_title)) {
                            positiveButton(android.R.string.yes) { finish() }
                        }.show()
                    }
                }
            }

            override fun onUnauthorized() {
                runOnUiThread { authManager?.signOut() }
            }

            override fun onDismissed() {}
        }

        val eventDetails = Gson().toJson(mapOf("success" to true))
        AnalyticsManager.trackStructuredEvent(
            "user_accounts",
            "create_account",
            "facebook",
            eventDetails
        )
        WapiEventTracker.trackIdentify(this, "account_login", authManager?.userName, authManager?.userEmail, authManager?.userId)
        FacebookEventLogger.trackCompleteRegistration(this)
        BuildInfo.getDalratroApplication(this)?.clientAPIManager?.setCredentials(authManager?.provider, authManager?.token)
        BuildInfo.getDalratroApplication(this)?.clientAPIManager?.refreshInBackground(callback)
    }

    /**
     * Same steps as finishFacebookAccount, with google as the event label.
     */
    fun finishGoogleAccount() {
        authManager?.isLoggedIn

        val callback = object : AuthCallback {
            override fun onAccountReady() {
                runOnUiThread { ensureProfileName() }
            }

            override fun onError(message: String) {
                if (!isFinishing) {
                    runOnUiThread {
                        alert(message, getString(R.string.error_generic_title)) {
                            positiveButton(android.R.string.yes) { finish() }
                        }.show()
                    }
                }
            }

            override fun onUnauthorized() {
                runOnUiThread { authManager?.signOut() }
            }

            override fun onDismissed() {}
        }

        val eventDetails = Gson().toJson(mapOf("success" to true))
        AnalyticsManager.trackStructuredEvent(
            "user_accounts",
            "create_account",
            "google",
            eventDetails
        )
        WapiEventTracker.trackIdentify(this, "account_login", authManager?.userName, authManager?.userEmail, authManager?.userId)
        FacebookEventLogger.trackCompleteRegistration(this)
        BuildInfo.getDalratroApplication(this)?.clientAPIManager?.setCredentials(authManager?.provider, authManager?.token)
        BuildInfo.getDalratroApplication(this)?.clientAPIManager?.refreshInBackground(callback)
    }

    /**
     * Reached when the probe reports no such user. It re-validates the fields, then starts the
     * sign-up flow with the trimmed email and password under request code 1, which
     * onActivityResult checks.
     */
    fun continueCreateAccount() {
        AppLogger.log(className, "continueCreateNewAccount")
        if (!validateInputs()) return

        startActivityForResult(
            signUpIntent(
                getEmailText(),
                getPasswordText()
            ),
            1
        )
    }

    /**
     * Only records and logs the failure; onFailure has already cleared loading before calling it.
     */
    fun onFacebookFailure(e: Exception) {
        val eventDetails = Gson().toJson(mapOf("success" to false))
        AnalyticsManager.trackStructuredEvent(
            "user_accounts",
            "create_account",
            "facebook",
            eventDetails
        )
        AppLogger.logError(className, "Exception: $e")
    }

    fun onGoogleFailure(e: Exception) {
        val eventDetails = Gson().toJson(mapOf("success" to false))
        AnalyticsManager.trackStructuredEvent(
            "user_accounts",
            "create_account",
            "google",
            eventDetails
        )
        AppLogger.logError(className, "Exception: $e")
    }

    /**
     * Hands this activity to authManager each time the screen starts. onStop pairs this with
     * renewSession.
     */
    override fun onStart() {
        super.onStart()
        authManager?.startSignIn(this)
    }

    /**
     * Creates the manager at most once, so repeated calls keep the same instance.
     */
    fun createAuthManager() {
        if (authManager == null) {
            authManager = AccountManager(this)
        }
    }

    override fun onStop() {
        super.onStop()
        authManager?.renewSession()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to authManager first. Only request code 1, the sign-up flow
        // started by continueCreateAccount, is handled here.
        authManager?.onActivityResult(requestCode, resultCode, data)

        // A completed sign-up closes this screen. A cancelled one sets nameChangeCancelled so the
        // next auth result is dropped.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        } else if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            nameChangeCancelled = true
        }
    }

    private fun startAuthCallback() {
        if (authManager == null) {
            createAuthManager()
        }
        // initialize registers authCallback, which then receives the sign-in results.
        authManager?.initialize(this, authCallback)
    }

    /**
     * The email is normalised by TextFormatter.trimEmail, so validation, sign-in, login hand-off
     * and sign-up all see the same value.
     */
    fun getEmailText(): String {
        return TextFormatter.trimEmail(findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).editText?.text.toString())
    }

    /**
     * Makes sure the profile has a name before closing. The callback stops loading, then either
     * finishes or, when authManager has no user id, shows the email-permission error, hides the
     * overlay and signs out.
     */
    fun ensureProfileName() {
        val callback = object : AuthCallback {
            override fun onAccountReady() {
                runOnUiThread {
                    setLoading(false)
                    if (authManager?.userId.isNullOrBlank()) {
                        AppLogger.log(className, "Error: No Email address found.")
                        findViewById<TextView>(ViewIds.accountErrorText).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.accountErrorText).text = getString(R.string.facebook_email_permission_error)

                        findViewById<RelativeLayout>(ViewIds.loadingOverlay).visibility = View.GONE
                        authManager?.signOut()
                    } else {
                        finish()
                    }
                }
            }

            override fun onError(message: String) {}

            override fun onFailed() {}

            override fun onDismissed() {}
        }

        val syncManager = CognitoPoolProvider.getSyncManager()
        val dataset = syncManager?.openOrCreateDataset("profile")
        // Without a sync dataset the name cannot be checked, so the flow proceeds as if the
        // account were ready.
        if (dataset == null) {
            AppLogger.log("CognitoSync", "Can't create dataset")
            callback.onAccountReady()
            return
        }

        val firstName = dataset.get("firstName") ?: ""
        val lastName = dataset.get("lastName") ?: ""

        // The user is asked only when both stored names are blank. A firstName of "Ana" with a
        // blank lastName skips the prompt and goes straight to the callback.
        if (firstName.isBlank() && lastName.isBlank()) {
            val name = authManager?.userName ?: ""
            val email = authManager?.userEmail ?: ""
            ChangeNameActivity.requestName(this, name, email, callback)
        } else {
            callback.onAccountReady()
        }

        // Apple accounts with no stored email also call saveEmail with the user id and the same
        // callback.
        if (authManager?.provider === AccountManager.Provider.APPLE) {
            val emailAddress = dataset.get("email") ?: ""
            if ((emailAddress.isBlank())) {
                val userID = authManager?.userId ?: ""
                ChangeNameActivity.saveEmail(this, userID, callback)
            }
        }
        // Runs on every path that found a dataset, whether or not a prompt was opened.
        WapiEventTracker.trackIdentify(this, "account_update", authManager?.userName, authManager?.userEmail, authManager?.userId)
    }

    /**
     * Returns early when the state is unchanged, so the views change only on a real transition.
     * While loading, the create button is hidden and the progress view is shown.
     */
    fun setLoading(isLoading: Boolean) {
        if (loading == isLoading) return
        loading = isLoading
        if (isLoading) {
            findViewById<TextView>(ViewIds.loginButton).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(ViewIds.loginProgress).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.loginButton).visibility = View.VISIBLE
            findViewById<RelativeLayout>(ViewIds.loginProgress).visibility = View.INVISIBLE
        }
    }

    companion object

}
