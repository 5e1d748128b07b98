/*
 * Signs a user in against a Cognito user pool and reports the outcome to an AuthHandler. signIn
 * stores the credentials and starts getSessionInBackground with cognitoHandler. When the SDK asks
 * for credentials, continueAuthentication passes back the stored username and password and resumes
 * the task. onSuccess saves the session through CognitoPoolProvider and notifies the handler, and
 * onFailure tracks the error before notifying it. The token and login getters read the session
 * kept by CognitoPoolProvider rather than fields here, and setAuthHandler must be called before
 * signIn or fetchCurrentUser for results to reach a listener.
 */
package app.callback

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import app.account.CognitoPoolProvider
import java.util.Locale
import app.cache.WapiEventTracker
import app.util2.AppLogger

class CognitoLoginProvider(activity: Activity) : AuthProvider() {

    private val className = CognitoLoginProvider::class.java.simpleName
    private var authHandler: AuthHandler? = null
    private var signedIn = false
    private var username:String = ""
    private var password:String = ""

    init {
        activity.applicationContext
    }

    private val cognitoHandler: AuthenticationHandler = object : AuthenticationHandler {
        override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation, username: String?) {
            AppLogger.info(className, "getAuthenticationDetails")
            // This changes the default locale for the whole process, not just for this flow, each
            // time the SDK asks for credentials.
            Locale.setDefault(Locale.US)
            continueAuthentication(authenticationContinuation, username)
        }

        override fun authenticationChallenge(continuation: ChallengeContinuation) {
            AppLogger.info(className, "authenticationChallenge")

        }

        override fun onSuccess(cognitoUserSession: CognitoUserSession, device: CognitoDevice?) {
            AppLogger.info(className, "onSuccess")
            signedIn = true
            CognitoPoolProvider.saveSession(cognitoUserSession)
            authHandler?.onSuccess()
        }

        override fun getMFACode(multiFactorAuthenticationContinuation: MultiFactorAuthenticationContinuation) {
            AppLogger.info(className, "getMFACode")
        }

        override fun onFailure(e: Exception) {
            AppLogger.info(className, "onFailure" + CognitoPoolProvider.describeError(e))
            WapiEventTracker.trackError("error:android:cognito:getSessionInBackground", e.message.orEmpty())
            signedIn = false
            authHandler?.onFailure(e)
        }
    }

    /**
     * The SDK's username argument is ignored. The stored this.username and password are sent
     * instead. On the fetchCurrentUser path, password holds whatever signIn last stored, or is
     * empty if signIn never ran.
     */
    private fun continueAuthentication(authenticationContinuation: AuthenticationContinuation, username: String?) {
        val authDetails = AuthenticationDetails(this.username, password, null)
        authenticationContinuation.setAuthenticationDetails(authDetails)
        authenticationContinuation.continueTask()
    }

    val idToken: String
        get() = CognitoPoolProvider.currentSession()?.idToken?.jwtToken.orEmpty()

    val sessionUsername: String
        get() = CognitoPoolProvider.currentSession()?.username.orEmpty()

    val refreshToken: String
        get() = ""

    val deviceId: String
        get() = ""

    /**
     * With no stored session this is false, so a missing session and an expired one look the same.
     */
    override val isLoggedIn: Boolean
        get() = CognitoPoolProvider.currentSession()?.isValid ?: false

    override fun fetchCurrentUser(activity: FragmentActivity) {
        // A null pool, no current user or an empty user id all report failure with a bare
        // Exception and start no session request.
        if (CognitoPoolProvider.userPool()?.currentUser?.userId.orEmpty().isEmpty() ){
            authHandler?.onFailure(Exception())
        }else{
            // The id is stored so that continueAuthentication can answer if the SDK asks for
            // credentials during the background session fetch.
            username = CognitoPoolProvider.userPool()?.currentUser?.userId as String
            CognitoPoolProvider.userPool()?.currentUser?.getSessionInBackground(cognitoHandler)
        }
    }

    override fun signOut() {
        signOutGlobally()
    }

    override fun setAuthHandler(context: Context, authHandler: AuthHandler) {
        this.authHandler = authHandler
    }

    fun signIn(username:String, password:String) {
        this.username = username
        this.password = password
        // An empty username starts nothing and calls no handler, so the listener hears neither
        // success nor failure.
        if (!username.isEmpty()) {
            CognitoPoolProvider.userPool()?.getUser(username)?.getSessionInBackground(cognitoHandler)
        }
    }

    /**
     * This signs out the user named in the current session; no AuthHandler callback is made here.
     */
    fun signOutGlobally() {
        val user = CognitoPoolProvider.currentSession()
        val username = user?.username
        CognitoPoolProvider.userPool()?.getUser(username)?.signOut()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onResume() {}
}
