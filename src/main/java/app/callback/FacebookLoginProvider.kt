/*
 * Logs in through the Facebook SDK, then loads the user's name and email with a Graph "me" request
 * and reports to an AuthHandler. setAuthHandler creates the CallbackManager and registers the
 * login callback, so it must run before requestLogin. The host activity must also pass its results
 * to onActivityResult, or the callback never fires. A successful login, or fetchCurrentUser with
 * an unexpired token, leads to requestProfile, whose callback fills the profile fields and calls
 * onSuccess. Cancel, error, a missing profile or no token call onFailure, and clearSession logs
 * out, blanks the fields and calls onSignOut.
 */
package app.callback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import app.cache.WapiEventTracker
import app.util2.AppLogger
import org.json.JSONException
import org.json.JSONObject

class FacebookLoginProvider(activity: Activity) : AuthProvider() {

    private val className = FacebookLoginProvider::class.java.simpleName
    private var callbackManager: CallbackManager? = null
    private var authHandler: AuthHandler? = null
    private var profileFirstName: String? = ""
    private var profileLastName: String? = ""
    private var profileEmail: String? = ""
    private var activity: Activity? = null

    init {
        this.activity = activity
        activity.applicationContext
    }

    /**
     * Only keys present in the response are copied. For example,
     * {"first_name":"Ann","email":"a@b"} yields a Bundle with just those two entries. A value that
     * cannot be read as a string makes the whole parse return null.
     */
    private fun parseProfile(profile: JSONObject): Bundle? {
        return try{
            val parameters = Bundle()
            if (profile.has("first_name")) parameters.putString("first_name", profile.getString("first_name"))
            if (profile.has("last_name")) parameters.putString("last_name", profile.getString("last_name"))
            if (profile.has("email")) parameters.putString("email", profile.getString("email"))
            if (profile.has("name")) parameters.putString("name", profile.getString("name"))
            return parameters
        }catch(e:JSONException){ null }
    }

    private fun requestProfile(mAccessToken: AccessToken) {
        // A null profile is treated as failure. The success branch calls onSuccess even if parsing
        // returned null, leaving every profile field null.
        val request = GraphRequest.newMeRequest(mAccessToken) { profile: JSONObject?, response: GraphResponse? ->
            response.toString()
            if (profile != null) {
                AppLogger.info(className, "GraphRequest success")
                val result = parseProfile(profile)
                // Missing keys or a null Bundle give null here, and the email, firstName and
                // lastName getters turn null into an empty string.
                profileFirstName = result?.getString("first_name")
                profileLastName = result?.getString("last_name")
                val name = result?.getString("name")
                profileEmail = result?.getString("email")
                authHandler?.onSuccess()
            } else {
                AppLogger.info(className, "GraphRequest failure")
                authHandler?.onFailure(Exception())
            }
        }
        val parameters = Bundle()
        // Graph returns only the fields named here, and email is present only if the user granted
        // the email permission requested in requestLogin.
        parameters.putString("fields", "id, first_name, last_name, email, name")
        request.parameters = parameters
        request.executeAsync()
    }

    val accessToken: String
        get() {  return AccessToken.getCurrentAccessToken()?.token ?: ""  }

    override val email: String
        get() { return profileEmail.orEmpty() }

    override val firstName: String
        get() { return profileFirstName.orEmpty() }

    override val lastName: String
        get() { return profileLastName.orEmpty() }

    /**
     * A missing token falls back to "expired", so no token means not logged in.
     */
    override val isLoggedIn: Boolean
        get() { return  !(AccessToken.getCurrentAccessToken()?.isExpired ?: true)  }

    /**
     * Forwarding is what lets LoginManager deliver the login result to the registered callback.
     * Before setAuthHandler, callbackManager is null and results are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun fetchCurrentUser(activity: FragmentActivity) {
        if (isLoggedIn) {
            AccessToken.getCurrentAccessToken()?.let { requestProfile(it) }
        } else {
            authHandler?.onFailure(Exception())
        }
    }

    override fun signOut() {
        clearSession()
    }

    override fun onResume() {}

    /**
     * Each call creates a new CallbackManager and registers a new callback on the shared
     * LoginManager. The callbacks use the authHandler parameter captured here, not the field.
     */
    override fun setAuthHandler(context: Context, authHandler: AuthHandler) {
        val manager = CallbackManager.Factory.create()
        callbackManager = manager
        this.authHandler = authHandler

        LoginManager.getInstance().registerCallback(manager, object : FacebookCallback<LoginResult> {

            override fun onCancel() {
                AppLogger.info(className, "Login canceled")
                authHandler.onFailure(Exception("Login canceled"))
            }

            override fun onError(exception: FacebookException) {
                AppLogger.error(className, "Login error: $exception")
                WapiEventTracker.trackError("error:android:facebook:registerCallback", exception.message.orEmpty())
                authHandler.onFailure(exception)
            }

            override fun onSuccess(loginResult: LoginResult) {
                AppLogger.info(className, "Login succesfull")
                requestProfile(loginResult.accessToken)
            }
        })
    }

    /**
     * This does nothing when no activity is held. The login screen asks for email and
     * public_profile, and its result must come back through onActivityResult.
     */
    override fun requestLogin() {
        activity?.let {
            val permissions:MutableList<String> = mutableListOf()
            with(permissions){
                add("email")
                add("public_profile")
            }
            LoginManager.getInstance().logInWithReadPermissions(it, permissions)
        }

    }

    /**
     * The profile fields are reset to empty strings, not null, so the getters return empty values
     * at once. The handler is told even if no one was logged in.
     */
    override fun clearSession() {
        LoginManager.getInstance()?.logOut()
        profileFirstName = ""
        profileLastName = ""
        profileEmail = ""
        authHandler?.onSignOut()
    }

}
