/*
 * Apple sign-in provider. Each instance keeps the Apple token and user in memory and mirrors the
 * token and profile fields in shared preferences. The name and email getters read those
 * preferences, which saveUser fills, while saveToken, restoreToken and clearSession manage the
 * token. The companion's signIn drives a sign-in in this order: select the APPLE provider, store
 * the user and token, record create-account or login analytics, hand credentials to the client API
 * manager, then refresh in the background with a SignInCallback. Depending on the result, that
 * callback either finishes the activity, asks SignUpActivity for a profile name, or signs out.
 * Handlers reached from restoreToken and clearSession must be set with setAuthHandler beforehand.
 */
package app.callback

import android.app.Activity
import android.content.Context
import android.content.Intent
import analytics.FacebookEventLogger
import androidx.fragment.app.FragmentActivity
import app.account.AccountManager
import app.analytics.AnalyticsManager
import app.cache.WapiEventTracker
import app.util2.AppLogger
import app.util2.BuildInfo
import auth.apple.AppleSignInModel
import auth.apple.AppleUser
import callbacks.AuthCallback
import prefs.PreferencesProvider
import com.google.gson.Gson
import com.dalratro.dalratro.profile.ui.SignUpActivity

/**
 * Stores the Apple token and profile fields in the dalratro_apple preferences; the in-memory token
 * can hold a value even when nothing could be stored.
 */
class AppleAuth(activity: Activity) : AuthProvider() {

    /**
     * Left empty, as are onResume and onPause: this provider keeps nothing tied to activity
     * results or the lifecycle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onResume() {

    }

    /**
     * Delegates to clearSession, so when preferences are unavailable logout changes nothing and
     * onSignOut is not called.
     */
    override fun logout() {
        clearSession()
    }

    override fun onPause() {

    }

    private val className: String = AppleAuth::class.java.simpleName
    /**
     * The application context set in init; the profile getters read preferences through it, while
     * token writes go through the activity.
     */
    private var context: Context?= null
    private var activity: Activity?= null

    //Returns the user with all the data requested for this app
    private var user: AppleUser? = null
    // the API Web Token issued by Apple
    private var token: String? = null
    //Handlers
    private var authHandler: AuthHandler?= null

    /**
     * The constructor's activity is non-null, so the !! cannot fail here.
     */
    init {
        this.activity = activity
        context = this.activity!!.applicationContext
    }

    /**
     * The in-memory token is set before any check, so hasToken and getToken reflect it at once.
     * apply writes in the background, unlike the commit calls in clearSession and saveUser.
     */
    fun saveToken(token: String) {
        this.token = token

        if (activity == null) return
        val preferences = PreferencesProvider.getSharedPreferences(activity!!, PREFS_NAME)
            ?: return
        val editor = preferences.edit()
        editor.putString(TOKEN_KEY, this.token)
        editor.apply()
    }

    /**
     * The stored email is the default, and any cached user overrides it. Only a null user email
     * falls back: stored "a@b" with user email null gives "a@b", but user email "" gives "". With
     * no context or preferences the result is "".
     */
    override val email: String
        get() {
            var email = ""

            // Restore email local cache
            if (context != null) {
                val preferences =
                    PreferencesProvider.getSharedPreferences(context!!, PREFS_NAME)
                if (preferences != null) {
                    email = preferences.getString(EMAIL_KEY, "") ?: email
                }
            }

            var userDataEmail: String? = email

            // See if there is a cached user with the last signed in data
            if (user != null) {
                userDataEmail = user!!.email
            }

            if (userDataEmail == null) {
                // Retrieve from the shared preferences
                return email
            } else {
                return userDataEmail
            }
        }

    /**
     * Get token
     * @return the API Web Token issued by Apple
     */
    override fun getToken(): String {
        if (token == null) {
            return ""
        }else {
            return token!!
        }
    }

    /**
     * Comes only from the preferences that saveUser writes, so it is "" until a new user has been
     * saved or after clearSession blanks it.
     */
    override val firstName: String
        get() {
            var firstName = ""

            // Restore first name local cache
            if (context != null) {
                val preferences =
                    PreferencesProvider.getSharedPreferences(context!!, PREFS_NAME)
                if (preferences != null) {
                    firstName = preferences.getString(FIRST_NAME_KEY, "") ?: firstName
                }
            }

            // The cached user's name is read but not used
            user?.name

            return firstName
        }

    /**
     * Same source and fallback as firstName, using LAST_NAME_KEY.
     */
    override val lastName: String
        get() {
            var lastName = ""

            // Restore last name local cache
            if (context != null) {
                val preferences =
                    PreferencesProvider.getSharedPreferences(context!!, PREFS_NAME)
                if (preferences != null) {
                    lastName = preferences.getString(LAST_NAME_KEY, "") ?: lastName
                }
            }

            // The cached user's name is read but not used
            user?.name

            return lastName
        }

    /**
     * Set user
     * @param user the user with all the data requested for this app
     */
    fun setUser(user: AppleUser) {
        this.user = user
    }

    /**
     * Set Auth handler
     * @param authHandler code to handle the results of the apple sign in
     */
    override fun setAuthHandler(context: Context, authHandler: AuthHandler) {
        this.authHandler = authHandler
    }

    /**
     * Any non-null token counts, including "" passed to saveToken.
     */
    override fun hasToken(): Boolean {
        if (token == null) {
            return false
        } else {
            return true
        }
    }

    /**
     * On success or failure calls the overriden method in the authHandler var
     */
    override fun restoreToken(activity: FragmentActivity) {
        val preferences = PreferencesProvider.getSharedPreferences(activity, PREFS_NAME)
            ?: return

        val storedToken = preferences.getString(TOKEN_KEY, "")

        if (storedToken != null && !storedToken.isEmpty()) {
            token = storedToken
            authHandler?.onSuccess()
        } else {
            authHandler?.onFailure(Exception())
        }
    }

    /**
     * Will clear the user session and prefs (token and other user related data)
     */
    override fun clearSession() {

        val preferences = if (activity != null) {
            PreferencesProvider.getSharedPreferences(activity!!, PREFS_NAME)
        } else {
            null
        }

        if (preferences == null) return

        val editor = preferences.edit()
        editor.putString(TOKEN_KEY, "")
        editor.putString(FIRST_NAME_KEY, "")
        editor.putString(LAST_NAME_KEY, "")
        editor.putString(EMAIL_KEY, "")
        editor.commit()

        token = null
        user = null

        authHandler?.onSignOut()
    }

    /**
     * Preference names and keys shared by instances and the sign-in helpers; TAG is the
     * companion's own simple name.
     */
    companion object AppleAuthHelper {
        private val TAG = AppleAuthHelper::class.java.simpleName

        private val PREFS_NAME: String = "dalratro_apple"
        private val TOKEN_KEY: String = "apple_token"
        private val FIRST_NAME_KEY: String = "apple_user_first_name"
        private val LAST_NAME_KEY: String = "apple_user_last_name"
        private val EMAIL_KEY: String = "apple_user_email"

        /**
         * Records a failed create_account event whose JSON data holds success=false, then logs the
         * message as an error.
         */
        fun onCreateAccountError(e: String) {
            val createAccountEvent = HashMap<String, Any?>()
            createAccountEvent["success"] = false

            val gson = Gson()
            val eventDataString = gson.toJson(createAccountEvent)
            AnalyticsManager.trackStructuredEvent(
                "user_accounts",
                "create_account",
                "apple",
                eventDataString
            )
            AppLogger.logError(
                TAG,
                "errorCreateAccount: $e"
            )
        }

        /**
         * Counterpart for login failures, logged as a warning rather than an error.
         */
        fun onLoginError(e: String) {
            val loginEvent = HashMap<String, Any?>()
            loginEvent["success"] = false
            loginEvent["email"] = null

            val gson = Gson()
            val eventDataString = gson.toJson(loginEvent)
            AnalyticsManager.trackStructuredEvent(
                "user_accounts",
                "login",
                "apple",
                eventDataString
            )
            AppLogger.logWarning(
                TAG,
                "errorLogIn: $e"
            )
        }

        /**
         * Null name parts or email are stored as "", overwriting earlier values, so the getters
         * never show a previous user's fields.
         */
        private fun saveUser(activity: Activity, user: AppleUser) {
            val preferences = PreferencesProvider.getSharedPreferences(activity, PREFS_NAME)
                ?: return

            // Kept for the firstName, lastName and email getters, which read these keys.
            val editor = preferences.edit()
            editor.putString(FIRST_NAME_KEY, user.name?.firstName ?: "")
            editor.putString(LAST_NAME_KEY, user.name?.lastName ?: "")
            editor.putString(EMAIL_KEY, user.email ?: "")
            editor.commit()
        }

        /**
         * A non-null user in the sign-in details marks a new account; without one, the sign-in is
         * handled as a returning login.
         */
        fun signIn(activity: Activity, accountManager: AccountManager, appleSignInDetails: AppleSignInModel) {
            accountManager.useProvider(AccountManager.Provider.APPLE)
            val authProvider = accountManager.activeProvider
            // Null when the active provider is not an AppleAuth; the in-memory user and token are
            // then skipped, but saveUser still writes the preferences.
            val appleAuth = if (authProvider is AppleAuth) authProvider else null

            //Save the new user if needed
            if (appleSignInDetails.user != null) {
                appleAuth?.setUser(appleSignInDetails.user!!)
                saveUser(activity, appleSignInDetails.user!!)
            }

            //Save the token either if this is a new user or a old one
            appleAuth?.saveToken(appleSignInDetails.idToken!!)

            val callback = callback@ SignInCallback(activity, appleSignInDetails, accountManager)

            // Read after useProvider, so it reflects the APPLE selection made above.
            val accountProvider = accountManager.provider

            // New User
            if (appleSignInDetails.user != null) {
                val createAccountEvent = HashMap<String, Any?>()
                createAccountEvent["success"] = true

                val gson = Gson()
                val eventDataString = gson.toJson(createAccountEvent)
                AnalyticsManager.trackStructuredEvent(
                    "user_accounts",
                    "create_account",
                    "apple",
                    eventDataString
                )
                WapiEventTracker.trackIdentify(
                    activity,
                    "account_login",
                    accountManager.userName,
                    accountManager.userEmail,
                    accountManager.userId
                )
                FacebookEventLogger.trackCompleteRegistration(
                    activity
                )

                // Pass the federated credentials to the client api.
                val app = BuildInfo.getDalratroApplication(activity)
                if (app != null) {
                    val clientApiManager = app.clientAPIManager
                    clientApiManager?.setFederatedCredentials(
                        accountProvider,
                        accountManager.userName,
                        accountManager.userEmail,
                        appleSignInDetails.idToken,
                        appleSignInDetails.authorizationCode
                    )
                }
            } else {
                val loginEvent = HashMap<String, Any?>()
                loginEvent["success"] = true
                loginEvent["email"] = null

                val gson = Gson()
                val eventDataString = gson.toJson(loginEvent)
                AnalyticsManager.trackStructuredEvent(
                    "user_accounts",
                    "login",
                    "apple",
                    eventDataString
                )

                // Pass the credentials to the client api.
                val app = BuildInfo.getDalratroApplication(activity)
                if (app != null) {
                    val clientApiManager = app.clientAPIManager
                    clientApiManager?.setCredentialsWithCode(
                        accountProvider,
                        appleSignInDetails.idToken,
                        appleSignInDetails.authorizationCode
                    )
                }
            }

            // The refresh runs on both paths. Without an application or client API manager it
            // returns, the callback never fires, and the activity stays open.
            val app = BuildInfo.getDalratroApplication(activity)
            if (app == null) {
                return
            }
            val clientApiManager = app.clientAPIManager ?: return
            clientApiManager.refreshInBackground(callback)
        }

        /**
         * Turns the refresh result into UI actions for the sign-in screen; UI work is posted with
         * runOnUiThread.
         */
        class SignInCallback(
            private val activity: Activity,
            private val appleSignInDetails: AppleSignInModel,
            private val accountManager: AccountManager
        ) : AuthCallback {

            override fun onSignedIn() {
                activity.runOnUiThread { showSignedInUi(appleSignInDetails, activity) }
            }

            /**
             * Errors leave the screen open and unchanged.
             */
            override fun onError(message: String) {

            }

            override fun onUnauthorized() {
                activity.runOnUiThread { showSignedOutUi(accountManager) }
            }

            override fun onFinish() {
                activity.finish()
            }

            /**
             * A new user on SignUpActivity stays there and is asked for a profile name; a
             * returning user, or a new user on any other activity, finishes the screen.
             */
            private fun showSignedInUi(appleSignInDetails: AppleSignInModel, activity: Activity) {
                if (appleSignInDetails.user != null) {
                    if (activity is SignUpActivity) {
                        activity.ensureProfileName()
                        return
                    }
                }
                // Everyone else is signed in now: the screen closes.
                onFinish()
            }

            /**
             * Unauthorized results sign the account out but do not close the activity.
             */
            private fun showSignedOutUi(accountManager: AccountManager) {
                accountManager.signOut()
            }
        }
    }
}
