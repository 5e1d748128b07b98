/*
 * Collects a first and last name to create a Cognito user from an email and password handed over
 * by the previous screen, then signs that user in and moves on to billing details. Tapping the
 * sign-up button validates the names, switches the screen into its loading state and passes
 * signUpHandler to the user pool. The handler's success path records analytics and asks
 * AccountManager to sign in, and authCallback then opens BillingInfoActivity and finishes this
 * screen. The loading flag is shared by attemptSignUp and both sign-up callbacks. View changes
 * made from callbacks are wrapped in runOnUiThread.
 */
package com.dalratro.dalratro.profile.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Toast
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.google.gson.Gson
import com.dalratro.dalratro.R
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.analytics.AnalyticsManager
import app.base.BaseDrawerActivity
import app.cache.WapiEventTracker
import app.callback.AuthHandler
import analytics.FacebookEventLogger
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.TextFormatter
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_signup_create_account2.*

class SignUpActivity2 : BaseDrawerActivity() {
    private val tag: String = SignUpActivity2::class.java.simpleName

    // Created in onCreate through initAccountManager. Every use goes through a safe call, so while
    // it is null each call is simply skipped.
    private var accountManager: AccountManager? = null
    // Set when attemptSignUp sends the request and cleared by either SignUpHandler callback. While
    // it is true, attemptSignUp will not start another request.
    private var loading = false
    // Both values come from the launching intent in readIntentExtras, and the email is trimmed by
    // TextFormatter. They are reused for the sign-up request, the analytics payload and the
    // automatic sign-in.
    private var email = ""
    private var password = ""

    // Receives the outcome of the sign-in started after a successful sign-up. On success it gives
    // the account's provider and token to the app's client API manager and refreshes it, then
    // moves to billing on the UI thread.
    private val authCallback = object : AuthHandler {
        override fun onSuccess() {
            accountManager?.isLoggedIn()
            BuildInfo.dalratroApplication(this@SignUpActivity2)?.clientAPIManager?.setCredentials(accountManager?.provider, accountManager?.token)
            BuildInfo.dalratroApplication(this@SignUpActivity2)?.clientAPIManager?.refresh()

            accountManager?.updateSiftUserId()

            this@SignUpActivity2.runOnUiThread {
                openBillingInfo()
            }
        }

        // The user sees only a generic message; the exception itself goes to the log.
        override fun onFailure(exception: Exception) {
            AppLogger.log(tag, "sign in onFailure $exception")
            this@SignUpActivity2.runOnUiThread {
                setLoading(false)
                Toast.makeText(this@SignUpActivity2, this@SignUpActivity2.getString(R.string.error_generic_message), Toast.LENGTH_LONG).show()
            }
        }

        override fun onSignOut() {
        }
    }

    // Receives the result of the pool's sign-up request sent by attemptSignUp.
    private val signUpHandler = object : SignUpHandler {
        override fun onSuccess(cognitoUser: CognitoUser?, userConfirmed: SignUpResult?) {
            // The analytics calls and the loading reset are posted to the UI thread. The
            // confirmation log and the sign-in below run on the callback's own thread straight
            // after posting.
            runOnUiThread {
                setLoading(false)
                val hash = HashMap <String, Any?>()
                hash["email"] = email
                hash["success"] = true
                val params = Gson().toJson(hash)
                AnalyticsManager.trackStructuredEvent("user_accounts", "create_account", "cognito", params)
                WapiEventTracker.trackIdentify(this@SignUpActivity2, "account_login", accountManager?.userName, accountManager?.userEmail, accountManager?.userId)
                FacebookEventLogger.trackCompleteRegistration(this@SignUpActivity2)
            }
            // userConfirmed is true when no confirmation step is pending; otherwise the code
            // delivery details are logged. In both cases the flow continues to sign-in.
            if (userConfirmed?.userConfirmed == true) {
                AppLogger.log(tag, "Sign up successful! has been Confirmed")
            } else {
                AppLogger.log(tag, userConfirmed?.codeDeliveryDetails.toString())
            }
            // Signs in with the same credentials, and the outcome arrives in authCallback.
            accountManager?.signInWith(AccountManager.Provider.COGNITO, email, password)
        }

        // Records the failed attempt with success set to false before deciding what to show.
        override fun onFailure(exception: Exception) {
            runOnUiThread {
                val hash = HashMap <String, Any?>()
                hash["email"] = email
                hash["success"] = false
                val params = Gson().toJson(hash)
                AnalyticsManager.trackStructuredEvent("user_accounts", "create_account", "cognito", params)
                setLoading(false)
                // If the username already exists, login_button becomes a link to the login screen.
                // Any other error hides that button and shows a generic toast.
                if (exception is UsernameExistsException) {
                    val s1 = getString(R.string.useraccounts_error_already_have_account1) + " "
                    val s2 = getString(R.string.useraccounts_error_already_have_account2)
                    val spannableString = SpannableString(s1 + s2)
                    // Only the second string is underlined. If s1 is 20 characters including the
                    // appended space and s2 is 8, the span covers indices 20 to 28, so the space
                    // and the first part stay plain.
                    spannableString.setSpan(UnderlineSpan(), s1.length, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    login_button.visibility = View.VISIBLE
                    login_button.text = spannableString
                } else {
                    login_button.visibility = View.INVISIBLE
                    Toast.makeText(this@SignUpActivity2, this@SignUpActivity2.getString(R.string.error_generic_message), Toast.LENGTH_LONG).show()
                    AppLogger.log(tag, "onFailure $exception")
                }
            }
        }
    }

    companion object {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is also forwarded to AccountManager after the base class has
        // handled it.
        accountManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Reports RESULT_CANCELED to the caller, unlike openBillingInfo and openLogin, which
        // report RESULT_OK.
        setResult(Activity.RESULT_CANCELED, Intent())
        super.onBackPressed()
    }

    // readIntentExtras and setupListeners touch views, so they must follow setContentView.
    // initAccountManager registers authCallback before onStart calls startSignIn.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_create_account2)

        setupToolbar()
        readIntentExtras()
        setupListeners()
        initAccountManager()
    }

    fun ensureAccountManager() {
        if (accountManager == null) {
            accountManager = AccountManager(this)
        }
    }

    override fun onStart() {
        super.onStart()
        accountManager?.startSignIn(this)
    }

    override fun onStop() {
        super.onStop()
        accountManager?.renewSession()
    }

    // Trimmed so that a field holding only whitespace fails validation and is not sent as an
    // attribute.
    fun firstNameText() = firstNameTextLayout.editText?.text.toString().trim()

    fun lastNameText() = lastNameTextLayout.editText?.text.toString().trim()

    // Returns early when the state is unchanged. Otherwise it swaps the sign-up button and the
    // loading panel, so only one of them is visible.
    fun setLoading(loading: Boolean) {
        if (this.loading == loading) {
            return
        }

        this.loading = loading

        if (loading) {
            signup_button.visibility = View.INVISIBLE
            loading_panel.visibility = View.VISIBLE
        } else {
            signup_button.visibility = View.VISIBLE
            loading_panel.visibility = View.INVISIBLE
        }
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupActionBar()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    fun readIntentExtras() {
        email = TextFormatter.trimEmail(intent.extras?.get("email") as String)
        password = intent.extras?.get("password") as String

        // Stays hidden until a UsernameExistsException reveals it as a link to login.
        login_button.visibility = View.INVISIBLE

        setLoading(false)
    }

    // Passes the names and email forward, reports RESULT_OK and finishes, so going back from
    // billing does not return to this screen.
    fun openBillingInfo() {
        val billingIntent = Intent(this@SignUpActivity2, BillingInfoActivity::class.java)
        billingIntent.putExtra("firstname", firstNameText())
        billingIntent.putExtra("lastname", lastNameText())
        billingIntent.putExtra("email", email)
        startActivity(billingIntent)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    // Does nothing, without any message, when a request is already in progress or the email fails
    // TextFormatter.isValidEmail. Empty names show errors on their fields instead.
    private fun attemptSignUp() {
        if (loading) {
            return
        }

        if (!TextFormatter.isValidEmail(email)) {
            return
        }

        if (!validateFields())
            return

        val userAttributes = CognitoUserAttributes()
        userAttributes.addAttribute("email", email)
        userAttributes.addAttribute("given_name", firstNameText())
        userAttributes.addAttribute("family_name", lastNameText())
        userAttributes.addAttribute("locale", ContextUtils.getLanguageTag(this))
        setLoading(true)
        val pool = CognitoPoolProvider.getPool()
        // The null argument is the validation data, and the result arrives in signUpHandler.
        pool?.signUpInBackground(email, password, userAttributes, null, signUpHandler)
    }

    private fun openLogin() {
        val loginIntent = Intent(this@SignUpActivity2, LoginActivity::class.java)
        startActivity(loginIntent)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun setupListeners() {
        signup_button.setOnClickListener {
            attemptSignUp()
        }
        terms_textview.setOnClickListener { openTerms() }
        privacy_textview.setOnClickListener { openPrivacy() }

        login_button.setOnClickListener { openLogin() }
    }

    private fun initAccountManager() {
        if (accountManager == null) {
            ensureAccountManager()
        }

        // Registers authCallback as the receiver of sign-in outcomes, which signUpHandler later
        // triggers through signInWith.
        accountManager?.initialize(this, authCallback)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        txt_title_page.text = getString(R.string.useraccounts_create_account)
    }

    private fun openPrivacy() {
        val intent = Intent(this@SignUpActivity2, SimpleWebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.more_privacy))
        intent.putExtra("url", getString(R.string.more_privacy_url))
        this.startActivity(intent)
    }

    private fun openTerms() {
        val intent = Intent(this@SignUpActivity2, SimpleWebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.more_tc))
        intent.putExtra("url", getString(R.string.more_tc_url))
        this.startActivity(intent)
    }

    private fun validateFirstName(): Boolean {
        // An empty field puts an error on its layout and fails; a filled field clears any earlier
        // error display.
        if (TextUtils.isEmpty(firstNameText())) {
            firstNameTextLayout.error = getString(R.string.nativebooking_invalid_required_input)
            return false
        } else {
            firstNameTextLayout.isErrorEnabled = false
        }
        return true
    }

    private fun validateFields(): Boolean {
        // Stops at the first failure, so when both names are empty only the first-name error
        // appears until that field is filled.
        if (!validateFirstName()) {
            return false
        }
        if (!validateLastName()) {
            return false
        }
        return true
    }

    private fun validateLastName(): Boolean {
        if (TextUtils.isEmpty(lastNameText())) {
            lastNameTextLayout.error = getString(R.string.nativebooking_invalid_required_input)
            return false
        } else {
            lastNameTextLayout.isErrorEnabled = false
        }
        return true
    }
}
