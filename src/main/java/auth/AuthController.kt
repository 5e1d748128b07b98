/*
 * Wraps one AccountManager created with the activity and forwards the screen's events to it.
 * connect supplies the handler, and activity results and screen starts pass straight through.
 */
package auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.account.AccountManager
import app.callback.AuthHandler

/**
 * The sign-in session of a booking screen: the app's AccountManager, connected to the screen's
 * handler and following the screen's start and activity results.
 */
class AuthController(activity: Activity) {
    val accountManager = AccountManager(activity)

    fun connect(context: Context, handler: AuthHandler) {
        accountManager.initialize(context, handler)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        accountManager.onActivityResult(requestCode, resultCode, data)
    }

    /** Renews the active provider's session when the screen starts. */
    fun onStart(activity: Activity) {
        accountManager.onResume()
    }

    fun onStop() {}
}
