/*
 * Runs the login screen. The email/password, Facebook, Google and Apple buttons each set a loading
 * state and hand off to the AccountManager held in loginController. Outcomes come back through
 * authCallback. onCreate fixes the order of setup: intent extras are read, the layout is bound and
 * relabelled, listeners are wired, and then the controller is created and given authCallback. On
 * success the credentials go to the client API manager, and a background refresh reports to a
 * LoginAuthCallback, which finishes the screen. On failure the attempt is tracked, a
 * provider-specific message may be shown and loading is cleared.
 */
package com.dalratro.dalratro.profile.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.callback.AppleAuth
import app.callback.AuthHandler
import app.epoxy.models.ViewIds
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.TextFormatter
import auth.apple.AppleSignInModel
import auth.apple.AppleUser
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton
import applesignin.AppleSignInConfig
import applesignin.AppleSignInResult
import applesignin.setUpSignInWithAppleOnClick

class LoginActivity : BaseDrawerActivity() {

    /**
     * Created in onCreate through initController and ensureController. It is internal so
     * LoginAuthCallback can read the user fields and call signOut. Every use is null-safe, so any
     * call made before it exists is skipped.
     */
    internal var loginController: AccountManager? = null
    private var launchedFromProfile: Boolean = false
    /**
     * Tracks whether the login button is swapped for the progress view. setLoading compares
     * against it, so a repeated call with the same value does nothing. Each login method returns
     * early while it is true, which blocks double submission.
     */
    private var loading = false

    /**
     * Internal so LoginAuthCallback logs under this activity's tag.
     */
    internal val tag = LoginActivity::class.java.simpleName

    /**
     * Receives sign-in results from the controller. onSignOut and onFailure post their work
     * through runOnUiThread, while onSuccess changes views directly.
     */
    private val authCallback = object : AuthHandler {
        override fun onSignOut() {
            runOnUiThread { stopLoading(this@LoginActivity) }
        }

        override fun onFailure(e: Exception) {
            runOnUiThread { handleLoginFailure(this@LoginActivity, e) }
        }

        override fun onSuccess() {
            loginController?.isLoggedIn()

            val authCallback = LoginAuthCallback(this@LoginActivity)

            // Provider and token are set on the client API manager before refreshInBackground, so
            // the refresh runs with the new credentials. The refresh reports to the
            // LoginAuthCallback built just above.
            BuildInfo.getDalratroApplication(this@LoginActivity)?.clientAPIManager?.setCredentials(loginController?.provider, loginController?.token)
            BuildInfo.getDalratroApplication(this@LoginActivity)?.clientAPIManager?.refreshInBackground(authCallback)

            val activity = this@LoginActivity

            // Clears any error left by an earlier failed attempt before the screen waits for the
            // refresh.
            activity.findViewById<TextView>(ViewIds.errorText).text = ""
            activity.findViewById<TextView>(ViewIds.errorText).visibility = View.GONE
            activity.findViewById<LinearLayout>(ViewIds.forgotPasswordButton).visibility = View.VISIBLE

            // Analytics payload is a success flag plus an email. Only Cognito fills in the typed
            // email, trimmed by the email getter; for example, a Cognito login sends success true
            // with that address, serialized by Gson.
            val tokenBundle = HashMap<String, Any?>()
            tokenBundle["success"] = true

            // A NOT_SET or any unlisted provider falls into the empty branch, so no login event is
            // tracked.
            when (loginController?.provider) {
                AccountManager.Provider.COGNITO -> {
                    tokenBundle["email"] = activity.email
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "cognito", Gson().toJson(tokenBundle))
                }
                AccountManager.Provider.FACEBOOK -> {
                    tokenBundle["email"] = null
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "facebook", Gson().toJson(tokenBundle))
                }
                AccountManager.Provider.GOOGLE -> {
                    tokenBundle["email"] = null
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "google", Gson().toJson(tokenBundle))
                }
                AccountManager.Provider.APPLE -> {
                    tokenBundle["email"] = null
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "apple", Gson().toJson(tokenBundle))
                }
                else -> {
                }
            }

            loginController?.updateSiftUserId()

            // The overlay stays up and loading is not cleared here. LoginAuthCallback later calls
            // setLoading(false) and either finishes the activity or hides the overlay.
            activity.findViewById<RelativeLayout>(ViewIds.progressOverlay).visibility = View.VISIBLE
        }

        // Only Cognito failures change the visible error text. Facebook and Google failures are
        // tracked and logged, and any other provider is only logged, with no analytics event.
        private fun handleLoginFailure(activity: LoginActivity, e: Exception) {
            val tokenBundle = HashMap<String, Any?>()
            tokenBundle["success"] = false

            when (activity.loginController?.provider) {
                AccountManager.Provider.COGNITO -> {
                    tokenBundle["email"] = activity.email
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "cognito", Gson().toJson(tokenBundle))

                    // NotAuthorizedException cases are told apart by exact message text. Any
                    // message other than the two listed shows the same wrong email/password text
                    // as the first.
                    if (e is NotAuthorizedException) {
                        AppLogger.log(tag, "NotAuthorizedException: " + CognitoPoolProvider.errorMessage(e))

                        if (e.errorMessage == "Incorrect username or password.") {
                            activity.findViewById<LinearLayout>(ViewIds.forgotPasswordButton).visibility = View.VISIBLE

                            activity.findViewById<TextView>(ViewIds.errorText).text = activity.getString(R.string.useraccounts_error_wrong_email_password)
                            activity.findViewById<TextView>(ViewIds.errorText).visibility = View.VISIBLE

                        } else if (e.errorMessage == "User account has expired, it must be reset by an administrator.") {
                            // This case hides the forgot-password link and shows the social-media
                            // login string instead of the wrong-password one.
                            AppLogger.log(tag, "FORCE_CHANGE_PASSWORD")
                            activity.findViewById<LinearLayout>(ViewIds.forgotPasswordButton).visibility = View.GONE

                            activity.findViewById<TextView>(ViewIds.errorText).text = activity.getString(R.string.useraccounts_error_login_social_media)
                            activity.findViewById<TextView>(ViewIds.errorText).visibility = View.VISIBLE
                        } else {
                            activity.findViewById<LinearLayout>(ViewIds.forgotPasswordButton).visibility = View.VISIBLE

                            activity.findViewById<TextView>(ViewIds.errorText).text = activity.getString(R.string.useraccounts_error_wrong_email_password)
                            activity.findViewById<TextView>(ViewIds.errorText).visibility = View.VISIBLE
                        }

                    } else if (e is UserNotFoundException) {
                        AppLogger.log(tag, "UserNotFoundException: " + CognitoPoolProvider.errorMessage(e))
                        activity.findViewById<LinearLayout>(ViewIds.forgotPasswordButton).visibility = View.VISIBLE

                        activity.findViewById<TextView>(ViewIds.errorText).text = activity.getString(R.string.useraccounts_error_wrong_email_password)
                        activity.findViewById<TextView>(ViewIds.errorText).visibility = View.VISIBLE

                    } else if (e is InvalidParameterException) {
                        // This branch and the next only log. Any error text already on screen
                        // stays as it was.
                        AppLogger.log(tag, "onFailure (InvalidParameterException): " + CognitoPoolProvider.errorMessage(e))
                    } else {
                        AppLogger.log(tag, "onFailure: " + CognitoPoolProvider.errorMessage(e))
                    }
                }
                AccountManager.Provider.FACEBOOK -> {
                    tokenBundle["email"] = null
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "facebook", Gson().toJson(tokenBundle))
                    AppLogger.log(tag, "onFailure: " + e.message)
                }
                AccountManager.Provider.GOOGLE -> {
                    tokenBundle["email"] = null
                    AnalyticsManager.trackStructuredEvent("user_accounts", "login", "google", Gson().toJson(tokenBundle))
                    AppLogger.log(tag, "onFailure: " + e.message)
                }
                else -> {
                    AppLogger.log(tag, "onFailure: " + e.message)
                }
            }

            // After every failure the provider returns to NOT_SET, and loading is cleared through
            // setLoading(false).
            activity.loginController?.provider = AccountManager.Provider.NOT_SET
            stopLoading(activity)
        }

        private fun stopLoading(activity: LoginActivity) {
            activity.setLoading(false)
        }
    }

    /**
     * Forwards launchedFromProfile so the sign-up screen keeps the same mode, then finishes this
     * activity.
     */
    private fun openSignUp() {
        val signUpActivity = Intent(this, SignUpActivity::class.java)
        signUpActivity.putExtra("launchedFromProfile", launchedFromProfile)
        startActivity(signUpActivity)
        finish()
    }

    /**
     * Tracks the skip with empty label and property, then closes without signing in.
     */
    private fun skipLogin() {
        AnalyticsManager.trackStructuredEvent("user_accounts", "skip_login", "", "")

        finish()
    }

    /**
     * Sets the field error in order: empty input gets the required-field message, other invalid
     * input gets the email-format message, and valid input clears the error. The return value is
     * the format check alone.
     */
    private fun validateEmail(): Boolean {
        val email = this.email
        val isValidEmail = TextFormatter.isValidEmail(email)

        when {
            TextUtils.isEmpty(email) -> findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).setError(getString(R.string.nativebooking_invalid_required_input))
            !isValidEmail -> findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).setError(getString(R.string.nativebooking_invalid_email_input))
            else -> findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).setErrorEnabled(false)
        }

        return isValidEmail
    }

    /**
     * Stops at the first failure. A bad email returns before the password is checked, so an old
     * password error stays until the email passes.
     */
    private fun validateInputs(): Boolean {
        if (!validateEmail()) return false
        if (!validatePassword()) return false

        return true
    }

    /**
     * Shows the requirements text on failure and clears the field error on success. The check is
     * done by TextFormatter.isValidPassword.
     */
    private fun validatePassword(): Boolean {
        val password = this.password
        val isValidPassword = TextFormatter.isValidPassword(password)

        if (!isValidPassword) {
            findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).setError(getString(R.string.useraccounts_password_requirements))
            return false
        } else {
            findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).setErrorEnabled(false)
        }
        return true
    }

    /**
     * Pre-fills the reset screen only when the email field is non-empty, then finishes this
     * activity.
     */
    private fun openPasswordReset() {
        val email = this.email
        val passwordResetActivity = Intent(this, PasswordResetActivity::class.java)
        if (!TextUtils.isEmpty(email)) {
            passwordResetActivity.putExtra("email", email)
        }
        startActivity(passwordResetActivity)
        finish()
    }

    /**
     * Reads the field on each access, so it reflects what is typed at call time. A null editText
     * becomes the text "null" through the null-safe toString before trimming.
     */
    val email: String
        get() {
            val edit = findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).editText
            return TextFormatter.trimEmail((edit?.text).toString())
        }

    /**
     * Trimmed like email but without trimEmail; the value goes straight to signInWith.
     */
    private val password: String
        get() {
            val edit = findViewById<CustomTextInputLayout>(ViewIds.passwordInputLayout).editText
            return (edit?.text).toString().trim()
        }

    /**
     * Swaps the login button and progress view. Both use INVISIBLE, not GONE, so the layout does
     * not shift.
     */
    fun setLoading(isActive: Boolean) {
        if (loading == isActive) return
        loading = isActive

        when {
            isActive -> {
                findViewById<TextView>(ViewIds.loginButton).visibility = View.INVISIBLE
                findViewById<RelativeLayout>(ViewIds.loginProgress).visibility = View.VISIBLE
            }
            else -> {
                findViewById<TextView>(ViewIds.loginButton).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.loginProgress).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Creates the controller only once; later calls keep the existing instance.
     */
    fun ensureController() {
        if (loginController == null) {
            loginController = AccountManager(this)
        }
    }

    /**
     * Forwards every activity result to the controller. Nothing is forwarded while the controller
     * is null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginController?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Loading is set before signInWith, so a second tap during the sign-in flow is ignored. It is
     * cleared by authCallback.
     */
    private fun loginWithFacebook() {
        if (loading) return
        AppLogger.log(tag, "loginFacebook")

        setLoading(true)
        loginController?.signInWith(AccountManager.Provider.FACEBOOK)
    }

    private fun loginWithGoogle() {
        if (loading) return
        AppLogger.log(tag, "loginGoogle")

        setLoading(true)
        loginController?.signInWith(AccountManager.Provider.GOOGLE)
    }

    /**
     * The visible Apple button only clicks the hidden SignInWithAppleButton. Its handler, set up
     * in onCreate, clears loading on Error or Cancelled and passes Success to AppleAuth.signIn.
     */
    private fun loginWithApple() {
        if (loading) return
        AppLogger.log(tag, "loginApple")

        setLoading(true)
        findViewById<SignInWithAppleButton>(ViewIds.signInWithAppleButton).performClick()
    }

    /**
     * Validation runs before setLoading, so invalid input never enters the loading state. The
     * values sent are the trimmed email and password getters.
     */
    private fun loginWithEmail() {
        if (loading) return
        AppLogger.log(tag, "loginEmail")

        // If invalid, don't allow login
        if (!validateInputs()) {
            return
        }

        setLoading(true)
        loginController?.signInWith(AccountManager.Provider.COGNITO, email, password)
    }

    private fun setupListeners() {
        // Skip Link
        findViewById<TextView>(ViewIds.skipButton).setOnClickListener { skipLogin() }

        // Otherwise init Login buttons
        findViewById<View>(ViewIds.appleLoginButton).setOnClickListener { loginWithApple() }
        findViewById<View>(ViewIds.facebookLoginButton).setOnClickListener { loginWithFacebook() }
        findViewById<View>(ViewIds.googleLoginButton).setOnClickListener { loginWithGoogle() }

        // Init Login Email button
        findViewById<TextView>(ViewIds.loginButton).setOnClickListener { loginWithEmail() }

        // Init Sign up button
        findViewById<TextView>(ViewIds.signUpButton).setOnClickListener { openSignUp() }

        // Init Forgot Password button
        findViewById<LinearLayout>(ViewIds.forgotPasswordButton).setOnClickListener { openPasswordReset() }

        // Init close button
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener { finish() }
    }

    /**
     * readIntentExtras runs first because bindViews uses launchedFromProfile. Listeners are
     * attached before the controller exists, so a tap in between is skipped by the null-safe
     * calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        readIntentExtras()
        super.onCreate(savedInstanceState)
        bindViews()
        setupListeners()
        initController()

        AnalyticsManager.trackScreenView("Login Screen")

        val appleClientId = getString(R.string.apple_client_id)
        val appleRedirectUri = getString(R.string.apple_redirect_uri)

        // Client id and redirect URI come from string resources. Scope and response type request
        // everything the library offers.
        val config = AppleSignInConfig.Builder()
                .clientId(appleClientId)
                .redirectUri(appleRedirectUri)
                .scope(AppleSignInConfig.Scope.ALL)
                .responseType(AppleSignInConfig.ResponseType.ALL)
                .build()

        val appleSignInButton = findViewById<SignInWithAppleButton>(ViewIds.signInWithAppleButton)
        // Hidden from view; it is only driven by performClick from loginWithApple.
        appleSignInButton.visibility = View.GONE
        appleSignInButton.setUpSignInWithAppleOnClick(supportFragmentManager, config) { result ->
            when (result) {
                is AppleSignInResult.Success -> {
                    // The user field of the result is parsed as JSON into AppleUser and bundled
                    // with the authorization code and id token.
                    val appleUser = Gson().fromJson(result.user, AppleUser::class.java)

                    val appleSignInModel = AppleSignInModel(
                            result.authorizationCode,
                            result.idToken,
                            appleUser
                    )
                    // Sign-in runs only when a controller exists.
                    this@LoginActivity.loginController?.let {
                        AppleAuth.signIn(this@LoginActivity, it, appleSignInModel)
                    }
                }
                is AppleSignInResult.Error -> {
                    // The generic error toast is shown and the exception message is passed to
                    // AppleAuth, or an empty string if the message is null.
                    Toast.makeText(this@LoginActivity, getString(R.string.error_generic_message), Toast.LENGTH_LONG).show()
                    AppleAuth.onLoginError(result.exception.message.orEmpty())
                    setLoading(false)
                }
                is AppleSignInResult.Cancelled -> {
                    setLoading(false)
                }
            }
        }
    }


    /**
     * Starts the controller's sign-in handling each time the screen becomes visible.
     */
    override fun onStart() {
        super.onStart()
        loginController?.startSignIn(this)
    }

    /**
     * Asks the controller to renew its session each time the screen stops.
     */
    override fun onStop() {
        super.onStop()
        loginController?.renewSession()
    }

    /**
     * Utility Methods
     */
    private fun initController() {
        // ensureController creates the controller. initialize then registers authCallback, which
        // routes all sign-in results back to this activity.
        if (loginController == null) {
            ensureController()
        }
        loginController?.initialize(this, authCallback)
    }

    /**
     * Defaults to false when the extra is missing, which shows the skip link and hides the close
     * button.
     */
    private fun readIntentExtras() {
        launchedFromProfile = intent.getBooleanExtra("launchedFromProfile", false)
    }

    /**
     * Reuses the sign-up layout and relabels it for login. The final setLoading(false) returns at
     * once, because loading starts false, so the button and progress views keep their layout
     * defaults.
     */
    fun bindViews() {
        setContentView(R.layout.activity_signup_create_account)

        // A passed-in email is trimmed and pre-filled.
        if (intent.getStringExtra("email") != null) {
            val emailText = intent.getStringExtra("email") ?: ""
            val username = TextFormatter.trimEmail(emailText)
            findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout)?.editText?.setText(username)
        }

        findViewById<TextView>(ViewIds.skipButton).visibility = if (launchedFromProfile) View.INVISIBLE else View.VISIBLE

        findViewById<ImageView>(ViewIds.closeButton).visibility = if (launchedFromProfile) View.VISIBLE else View.INVISIBLE
        findViewById<LinearLayout>(ViewIds.forgotPasswordButton).visibility = View.GONE
        findViewById<TextView>(ViewIds.errorText).visibility = View.GONE
        findViewById<TextView>(ViewIds.titleText).setText(R.string.useraccounts_log_in)
        findViewById<TextView>(ViewIds.loginButton).text = getString(R.string.useraccounts_log_in).toUpperCase()

        findViewById<TextView>(ViewIds.signUpPrompt).setText(R.string.useraccounts_dont_have_account)
        findViewById<TextView>(ViewIds.signUpButton).setText(R.string.useraccounts_sign_up)
        setLoading(false)
    }
}
