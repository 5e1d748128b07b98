/*
 * Handles the outcome of the background refresh that LoginActivity starts after a sign-in
 * succeeds. On success it sends an identify event and then, on the UI thread, either closes the
 * screen or shows an error and signs out when the controller has no user id. showError opens a
 * dialog whose button finishes the activity, and onUnauthorized signs the controller out. UI work
 * is posted with runOnUiThread.
 */
package com.dalratro.dalratro.profile.ui

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.cache.WapiEventTracker
import app.epoxy.models.ViewIds
import app.util2.AppLogger
import com.dalratro.dalratro.R
import callbacks.AuthCallback
import org.jetbrains.anko.alert

class LoginAuthCallback(private val activity: LoginActivity) : AuthCallback {

    override fun onSuccess() {
        trackLogin()
        activity.runOnUiThread { checkFacebookEmail(activity) }
    }

    override fun trackLogin() {
        // Sends the event with the controller's current name, email and id; any of these is null
        // when the controller is null.
        WapiEventTracker.trackIdentify(activity,
                "account_login",
                activity.loginController?.userName,
                activity.loginController?.userEmail,
                activity.loginController?.userId
        )
    }

    override fun showError(message: String) {
        // Skips the dialog once the activity is finishing.
        if (!activity.isFinishing) {
            activity.runOnUiThread { showErrorDialog(activity, message) }
        }
    }

    override fun onUnauthorized() {
        activity.runOnUiThread { signOutLoginController(activity) }
    }

    private fun showErrorDialog(o: LoginActivity, message: String) {
        o.alert(message,
                o.getString(R.string.error_generic_title)) {

            positiveButton(android.R.string.yes) { o.finish() }
        }.show()
    }

    private fun checkFacebookEmail(o: LoginActivity) {
        // If facebook did not authorize an email then show an error,
        // otherwise close the screen.
        o.setLoading(false)

        // The test is on userId: null or blank shows the Facebook email-permission message, hides
        // the overlay shown by onSuccess and signs out, so the form is usable again. Any other
        // value finishes the activity.
        if (o.loginController?.userId.isNullOrBlank()) {
            AppLogger.log(o.tag, "Error: No Email address found.")
            o.findViewById<TextView>(ViewIds.errorText).visibility = View.VISIBLE
            o.findViewById<TextView>(ViewIds.errorText).text = o.getString(R.string.facebook_email_permission_error)
            o.findViewById<RelativeLayout>(ViewIds.progressOverlay).visibility = View.GONE
            o.loginController?.signOut()
        } else {
            o.finish()
        }

    }

    private fun signOutLoginController(o: LoginActivity) {
        o.loginController?.signOut()
    }
}
