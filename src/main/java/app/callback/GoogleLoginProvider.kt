/*
 * Signs in with Google Sign-In through a GoogleApiClient and reports to an AuthHandler.
 * setAuthHandler builds sign-in options that request email and an ID token, plus a client
 * auto-managed by the activity, and it may run only once. Interactive sign-in starts with
 * launchSignInIntent, and its result returns through onActivityResult. fetchCurrentUser tries a
 * silent sign-in, using a cached result or waiting for a callback. Both paths end in
 * handleSignInResult, which sets account and signedIn for the profile getters and notifies the
 * handler, while signOut clears signedIn and calls onSignOut once Google confirms.
 */
package app.callback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.dalratro.dalratro.R
import app.cache.WapiEventTracker
import app.util2.AppLogger

class GoogleLoginProvider(activity: Activity) : AuthProvider(), GoogleApiClient.OnConnectionFailedListener  {

    private val className = GoogleLoginProvider::class.java.simpleName
    private var apiClient: GoogleApiClient? = null
    private var authHandler: AuthHandler? = null
    /**
     * The same code is passed to startActivityForResult and checked in onActivityResult, so the
     * two must stay equal.
     */
    private val signInRequestCode = 9001
    private var account: GoogleSignInAccount? = null
    private var configured = false
    private var signedIn = false
    private var activity: Activity? = null

    init {
        this.activity = activity
        activity.applicationContext
    }

    /**
     * Every profile getter checks signedIn first. After signOut, account is still held, but these
     * return empty strings.
     */
    val idToken: String
        get() = if (signedIn) account?.idToken.orEmpty() else ""

    override val email: String
        get() = if (signedIn) account?.email.orEmpty() else ""

    val displayName: String
        get() = if (signedIn) account?.displayName.orEmpty() else ""

    val photoUrl: String
        get() = if (signedIn) account?.photoUrl?.toString().orEmpty() else ""

    val givenName: String
        get() = if (signedIn) account?.givenName.orEmpty() else ""

    val familyName: String
        get() = if (signedIn) account?.familyName.orEmpty() else ""

    /**
     * A null result is only logged: the handler hears neither success nor failure, and signedIn
     * keeps its earlier value.
     */
    fun handleSignInResult(result: GoogleSignInResult?) {
        if (result != null) {
            AppLogger.info(className, "handleSignInResult:" + result.isSuccess.toString())
            if (result.isSuccess) {
                val signedInAccount = result.signInAccount
                account = signedInAccount
                "email " + signedInAccount?.email
                signedIn = true
                authHandler?.onSuccess()
            } else {
                WapiEventTracker.trackError("error:android:google:setResultCallback", result.status.toString())
                AppLogger.info(className, "Signed out: " + result.status.toString())
                signedIn = false
                authHandler?.onFailure(Exception())
            }
        }
        result ?: AppLogger.error(className, "result is null")
    }

    override val isLoggedIn: Boolean
        get() = signedIn

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored here, so other flows of the activity do not
        // reach handleSignInResult.
        if (requestCode == signInRequestCode) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data))
        }

    }

    override fun onResume() {}

    /**
     * Without a client, meaning setAuthHandler never ran, this reports failure at once. Otherwise
     * isDone means a cached sign-in is available and handled synchronously. If not, the result
     * arrives later through the callback.
     */
    override fun fetchCurrentUser(activity: FragmentActivity) {
        val apiClient = apiClient
        if(apiClient == null) {
            authHandler?.onFailure(Exception())
        }
        else {
            val opr = Auth.GoogleSignInApi.silentSignIn(apiClient)
            if (opr.isDone) {
                AppLogger.info(className, "Got cached sign-in")
                val result = opr.get()
                handleSignInResult(result)
            } else {
                opr.setResultCallback { googleSignInResult ->
                    AppLogger.info(className, "setResultCallback")
                    handleSignInResult(googleSignInResult)
                }
            }
        }
    }

    /**
     * This returns quietly when there is no client or it is not connected, so no renewal is
     * attempted before the connection is up.
     */
    fun silentSignIn() {
        if (apiClient == null || !apiClient!!.isConnected) {
            return
        }
        val opr = Auth.GoogleSignInApi.silentSignIn(apiClient)
        // A successful silent sign-in renews the account (and its ID token); authHandler is not
        // told, since the user stays signed in either way.
        opr.setResultCallback { googleSignInResult ->
            if (googleSignInResult.isSuccess) account = googleSignInResult.signInAccount
        }
    }

    override fun setAuthHandler(context: Context, authHandler: AuthHandler) {
        // The handler is stored before the configured check, so a second call replaces the handler
        // and then throws.
        this.authHandler = authHandler!!
        if (configured) {
            Log.e(className, "Can only setup once")
            throw IllegalStateException("Can only setup once")
        }
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .build()
        // enableAutoManage needs a FragmentActivity, and the cast throws if the activity is not
        // one. The client then connects and disconnects with the activity's lifecycle and reports
        // connection failures to onConnectionFailed.
        apiClient = GoogleApiClient.Builder(context)
            .enableAutoManage(activity as FragmentActivity, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()
        configured = true
    }

    /**
     * With no client or no activity nothing starts. The result is delivered to the activity and
     * must be routed into onActivityResult.
     */
    fun launchSignInIntent() {
        if (apiClient == null) return
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient)
        if (activity != null) {
            activity!!.startActivityForResult(signInIntent, signInRequestCode)
        }
    }

    /**
     * When the client is not connected this returns without clearing signedIn or calling the
     * handler.
     */
    override fun signOut() {
        if (apiClient == null || !apiClient!!.isConnected) {
            return
        }
        Auth.GoogleSignInApi.signOut(apiClient).setResultCallback { signOutStatus ->
            signedIn = false
            authHandler?.onSignOut()
        }
    }

    /**
     * Connection failures are only logged; the AuthHandler is not notified.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        AppLogger.info(className, "onConnectionFailed:$connectionResult")
    }
}
