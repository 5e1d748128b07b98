package app.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.callback.AppleAuth
import app.callback.AuthHandler
import app.callback.AuthProvider
import app.callback.CognitoLoginProvider
import app.callback.FacebookLoginProvider
import app.callback.GoogleLoginProvider
import prefs.PreferencesProvider
import app.util2.AppLogger
import app.util2.BuildInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.jetbrains.anko.doAsync
import siftscience.android.Sift

/**
 * This class manages the auth providers in the app.
 *
 * The current "active" auth the provider can be set by [setProvider], or accessed
 * by [getActiveProvider].
 */
class AccountManager(private val activity: Activity) {
    private val tag = AccountManager::class.java.simpleName

    private val context = activity.applicationContext
    /** Currently active Auth provider for the app */
    @get:JvmName("providerValue") @set:JvmName("providerValue")
    var provider: Provider = Provider.NOT_SET
    /** Account providers supported by the app */
    private val cognitoProvider: CognitoLoginProvider = CognitoLoginProvider(activity)
    private val googleProvider: GoogleLoginProvider = GoogleLoginProvider(activity)
    private val facebookProvider: FacebookLoginProvider = FacebookLoginProvider(activity)
    private val appleProvider: AppleAuth = AppleAuth(activity)
    /** Master switch that disables the accounts */
    private var accountsEnabled = false
    /** Callback for handling auth completions */
    private var authHandler: AuthHandler? = null

    /**
     * The ordinal of each value is what gets stored under the provider key, so reordering these
     * values or inserting one before NOT_SET changes how saved selections are read back.
     */
    enum class Provider {
        COGNITO, GOOGLE, FACEBOOK, APPLE, NOT_SET
    }

    init {
        // The stored provider is loaded before the Crashlytics key is set, so the key reports the
        // restored provider and not the NOT_SET default.
        loadProvider()
        accountsEnabled = PreferencesProvider.getPreferences(context.applicationContext, PREF_FILE_NAME)
            .getBoolean(PREF_KEY_ACCOUNTS_ENABLED, false)
        FirebaseCrashlytics.getInstance().setCustomKey("PROVIDER", provider.name)
    }

    /**
     * Initialize default providers
     * @param context
     * @param handler authHandler implemented for the call backs
     */
    fun initialize(context: Context, handler: AuthHandler) {
        cognitoProvider.setAuthHandler(context, handler)
        googleProvider.setAuthHandler(context, handler)
        facebookProvider.setAuthHandler(context, handler)
        appleProvider.setAuthHandler(context, handler)
        authHandler = handler
    }

    /** Returns true if accounts are enabled */
    fun getAccountsEnabled(): Boolean {
        return accountsEnabled
    }

    /** Get the current active auth provider */
    fun getActiveProvider(): AuthProvider? {
        // NOT_SET gives null here, while getToken gives an empty string and isLoggedIn gives
        // false.
        return when (provider) {
            Provider.COGNITO -> cognitoProvider
            Provider.GOOGLE -> googleProvider
            Provider.FACEBOOK -> facebookProvider
            Provider.APPLE -> appleProvider
            else -> null
        }
    }

    /**
     * Get the Token for the current provider
     * @return token for the currently active provider
     */
    fun getToken(): String {
        return when (provider) {
            Provider.COGNITO -> cognitoProvider.idToken
            Provider.GOOGLE -> googleProvider.idToken
            Provider.FACEBOOK -> facebookProvider.accessToken
            Provider.APPLE -> appleProvider.getToken()
            else -> ""
        }
    }

    /**
     * Get the user id (or username) for the auth provider
     * @return for the user of currently active auth provider
     */
    fun getUserId(): String? {
        return when (provider) {
            Provider.COGNITO -> cognitoProvider.sessionUsername
            Provider.GOOGLE -> googleProvider.email
            Provider.FACEBOOK -> facebookProvider.email
            Provider.APPLE -> appleProvider.email
            else -> null
        }
    }

    /**
     * Get the user name for the auth provider
     * @return for the user of currently active auth provider
     */
    fun getUserName(): String? {
        return when (provider) {
            Provider.COGNITO -> cognitoProvider.refreshToken
            Provider.GOOGLE -> googleProvider.givenName
            Provider.FACEBOOK -> facebookProvider.firstName
            Provider.APPLE -> appleProvider.firstName
            else -> null
        }
    }

    /**
     * Get the user email for the auth provider
     * @return for the user of currently active auth provider
     */
    fun getUserEmail(): String? {
        return when (provider) {
            Provider.COGNITO -> cognitoProvider.deviceId
            Provider.GOOGLE -> googleProvider.familyName
            Provider.FACEBOOK -> facebookProvider.lastName
            Provider.APPLE -> appleProvider.lastName
            else -> null
        }
    }

    /** Returns true if the user authentication was successful */
    fun isLoggedIn(): Boolean {
        return when (provider) {
            Provider.COGNITO -> cognitoProvider.isLoggedIn
            Provider.GOOGLE -> googleProvider.isLoggedIn
            Provider.FACEBOOK -> facebookProvider.isLoggedIn
            Provider.APPLE -> appleProvider.hasToken()
            else -> false
        }
    }

    /** Start the sign in flow, sets the current AuthProvider */
    fun start(provider: Provider, username: String = "", password: String = "") {
        // The provider is set and persisted before the sign-in starts, so it is saved even if that
        // sign-in later fails.
        setProvider(provider)
        // The branch reads the field just assigned by setProvider, not the parameter.
        when (this.provider) {
            Provider.COGNITO -> {
                cognitoProvider.signIn(username, password)
            }
            Provider.GOOGLE -> {
                googleProvider.launchSignInIntent()
            }
            Provider.FACEBOOK -> {
                facebookProvider.requestLogin()
            }
            Provider.APPLE -> {
                appleProvider.requestLogin()
            }
            else -> {}
        }
    }

    /**
     * Forward the activity result
     * @param requestCode
     * @param resultCode
     * @param data
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the active provider gets the result; a result meant for another provider is
        // dropped.
        when (provider) {
            Provider.COGNITO -> {
                cognitoProvider.onActivityResult(requestCode, resultCode, data)
            }
            Provider.GOOGLE -> {
                googleProvider.onActivityResult(requestCode, resultCode, data)
            }
            Provider.FACEBOOK -> {
                facebookProvider.onActivityResult(requestCode, resultCode, data)
            }
            Provider.APPLE -> {
                appleProvider.onActivityResult(requestCode, resultCode, data)
            }
            else -> {}
        }
    }

    /** Start sign in using the currently active auth provider */
    fun startWithActiveProvider(activity: FragmentActivity) {
        // Re-load the provider if it was changed from another fragment.
        loadProvider()
        when (this.provider) {
            Provider.COGNITO -> {
                cognitoProvider.fetchCurrentUser(activity)
            }
            Provider.GOOGLE -> {
                googleProvider.fetchCurrentUser(activity)
            }
            Provider.FACEBOOK -> {
                facebookProvider.fetchCurrentUser(activity)
            }
            Provider.APPLE -> {
                appleProvider.restoreToken(activity)
            }
            else -> authHandler?.onFailure(Exception("No active provider"))
        }
    }

    /** Forward the onResume to the current provider */
    fun onResume() {
        when (provider) {
            Provider.COGNITO -> {
                cognitoProvider.onResume()
            }
            Provider.GOOGLE -> {
                googleProvider.silentSignIn()
            }
            Provider.FACEBOOK -> {
                facebookProvider.onPause()
            }
            Provider.APPLE -> {
                appleProvider.onResume()
            }
            else -> {}
        }
    }

    /**
     * Enable Accounts
     * @param enabled - Whether the accounts are enabled.
     * @param commit  - Set to true to sign out of all accounts when the accounts are disabled
     */
    fun setAccountsEnabled(enabled: Boolean, commit: Boolean) {
        accountsEnabled = enabled
        val editor = PreferencesProvider.getPreferences(context.applicationContext, PREF_FILE_NAME).edit()
        editor.putBoolean(PREF_KEY_ACCOUNTS_ENABLED, accountsEnabled)
        // commit() writes synchronously, so the flag is stored before any sign-out below begins.
        editor.commit()

        // Accounts are only cleared when disabling with commit set; enabling never signs anyone
        // out.
        if (!accountsEnabled && commit) {
            resetAccounts()
        }
    }

    /**
     * Sign out of all accounts and clear the data
     */
    private fun resetAccounts() {
        // Every provider is signed out, not just the active one.
        cognitoProvider.signOut()
        googleProvider.logout()
        facebookProvider.logout()
        appleProvider.logout()
        setProvider(Provider.NOT_SET)
        clearCognitoSync()
    }

    private fun clearCognitoSync() {
        CognitoPoolProvider.getCognitoSyncManager()?.wipeData()
    }

    /**
     * Log out of the current Auth provider
     */
    fun signOut() {
        when (provider) {
            Provider.COGNITO -> {
                // The Cognito sign-out runs on a background thread, so the provider is reset below
                // before the global sign-out and API logout finish.
                logoutAsync()
            }
            Provider.GOOGLE -> {
                googleProvider.signOut()
            }
            Provider.FACEBOOK -> {
                facebookProvider.clearSession()
            }
            Provider.APPLE -> {
                appleProvider.clearSession()
            }
            else -> {}
        }
        // The provider is reset whichever branch ran, including when it was already NOT_SET.
        setProvider(Provider.NOT_SET)
        clearCognitoSync()
    }

    private fun logoutAsync() {
        doAsync {
            cognitoProvider.signOutGlobally()
            val apiManager = BuildInfo.getDalratroApplication(activity)?.clientAPIManager
            apiManager?.logout()
        }
    }

    /**
     * Set the active auth provider
     * @param newProvider
     */
    fun setProvider(newProvider: Provider) {
        // The field is assigned first because saveProvider and updateSiftUserId both read it.
        provider = newProvider
        saveProvider()
        AppLogger.info(tag, "Set login provider: " + provider.name)
        if (newProvider != Provider.NOT_SET) {
            // This runs as soon as the provider is chosen, often before sign-in completes, so the
            // user id may still be empty here.
            updateSiftUserId()
        } else {
            clearSiftUserId()
        }
    }

    fun updateSiftUserId() {
        val userId = getUserId()
        // On a null or empty id the previous Sift user id is left as it was, not cleared.
        if (userId == null || userId.isEmpty()) {
            AppLogger.warn(tag, "userId/email is empty")
            return
        }
        Sift.setUserId(userId)
    }

    fun clearSiftUserId() {
        Sift.unsetUserId()
    }

    /** Sign-in with the active provider succeeded: the user id is known now. */
    fun onAuthSuccess() {
        updateSiftUserId()
    }

    /** Sign-in failed: no user is signed in. */
    fun onAuthFailure() {
        clearSiftUserId()
    }

    /**
     * Get the current active AuthProvider.
     */
    fun getProvider(): Provider {
        return provider
    }

    /**
     * Saves the current active AuthProvider into the user preference.
     */
    private fun saveProvider() {
        val editor = PreferencesProvider.getPreferences(context.applicationContext, PREF_FILE_NAME).edit()
        // The ordinal is stored, e.g. APPLE is saved as 3 and NOT_SET as 4.
        editor.putInt(PREF_KEY_ACCOUNT_PROVIDER, provider.ordinal)
        editor.commit()
    }

    /**
     * Reads the authProvider from the user preference.
     * Currently, if not exists, will return NOT_SET.
     */
    private fun loadProvider() {
        val p = PreferencesProvider.getPreferences(context.applicationContext, PREF_FILE_NAME)
            .getInt(PREF_KEY_ACCOUNT_PROVIDER, Provider.NOT_SET.ordinal)
        provider = when (p) {
            Provider.COGNITO.ordinal -> Provider.COGNITO
            Provider.GOOGLE.ordinal -> Provider.GOOGLE
            Provider.FACEBOOK.ordinal -> Provider.FACEBOOK
            Provider.APPLE.ordinal -> Provider.APPLE
            Provider.NOT_SET.ordinal -> Provider.NOT_SET
            else -> Provider.NOT_SET
        }
    }

    companion object {
        private const val PREF_FILE_NAME = "Dalratro_account"
        private const val PREF_KEY_ACCOUNT_PROVIDER = "account_provider"
        private const val PREF_KEY_ACCOUNTS_ENABLED = "account_enabled"
    }

    /**
     * Sign out of cognito.
     */
    fun clearCognitoSession() {
        // This global sign-out runs on the calling thread, unlike logoutAsync, and it does not
        // clear Cognito sync.
        cognitoProvider.signOutGlobally()
        setProvider(Provider.NOT_SET)
    }

    /* ----- The names the screens use for the members above ----- */

    /** Restores the active provider's sign-in; same as [startWithActiveProvider]. */
    fun startSignIn(activity: FragmentActivity) = startWithActiveProvider(activity)

    fun onStart(activity: FragmentActivity) = startWithActiveProvider(activity)

    /** Renews the active provider's session; same as [onResume]. */
    fun renewSession() = onResume()

    /** Starts sign-in with [provider]; same as [start]. */
    fun signInWith(provider: Provider, username: String = "", password: String = "") =
        start(provider, username, password)

    fun useProvider(newProvider: Provider) = setProvider(newProvider)

    /** The signed-in user's e-mail, first and last name ([getUserId], [getUserName], [getUserEmail]). */
    fun getEmail(): String? = getUserId()

    fun getFirstName(): String? = getUserName()

    fun getLastName(): String? = getUserEmail()

    @get:JvmName("tokenValue")
    val token: String
        get() = getToken()

    @get:JvmName("userIdValue")
    val userId: String?
        get() = getUserId()

    @get:JvmName("userNameValue")
    val userName: String?
        get() = getUserName()

    @get:JvmName("userEmailValue")
    val userEmail: String?
        get() = getUserEmail()

    @get:JvmName("loggedIn")
    val isLoggedIn: Boolean
        get() = isLoggedIn()

    @get:JvmName("activeProviderValue")
    val activeProvider: AuthProvider?
        get() = getActiveProvider()
}
