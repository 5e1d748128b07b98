/*
 * Base class for sign-in providers in which only setAuthHandler, onActivityResult and onResume
 * must be overridden; everything else defaults to a no-op or an empty value. Login state derives
 * from getToken, so a subclass that only returns its token gets isLoggedIn and hasToken for free.
 * Sign-out chains logout to signOut to clearSession, so overriding the innermost call changes all
 * three.
 */
package app.callback

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * One sign-in service (Cognito user pool, Google, Facebook, Apple) as AccountManager drives it.
 * Results go to the AuthHandler given in setAuthHandler: onSuccess once the provider holds a
 * token, onFailure when sign-in or restore fails, onSignOut after a sign-out.
 *
 * Members a provider has no use for keep the defaults below.
 */
abstract class AuthProvider {

    /** True while the provider holds a usable sign-in. */
    open val isLoggedIn: Boolean
        get() = hasToken()

    /** Profile of the signed-in user; empty strings when unknown. */
    open val email: String
        get() = ""

    open val firstName: String
        get() = ""

    open val lastName: String
        get() = ""

    /** Registers the handler that hears this provider's results. */
    abstract fun setAuthHandler(context: Context, authHandler: AuthHandler)

    /** A result for an activity this provider started (e.g. a sign-in screen). */
    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    abstract fun onResume()

    open fun onPause() {}

    /** Starts an interactive sign-in. */
    open fun requestLogin() {}

    /** Restores the sign-in kept from an earlier session. */
    open fun fetchCurrentUser(activity: FragmentActivity) {
        // Restoring defaults to restoreToken, so a provider can override just that.
        restoreToken(activity)
    }

    open fun restoreToken(activity: FragmentActivity) {}

    /** Token the app backend is given for this provider; "" when there is none. */
    open fun getToken(): String = ""

    /**
     * Example: a token of "" gives false; any other string, even a single space, gives true.
     */
    open fun hasToken(): Boolean = getToken().isNotEmpty()

    /** Forgets the local sign-in. */
    open fun clearSession() {}

    open fun signOut() {
        clearSession()
    }

    open fun logout() {
        signOut()
    }
}
