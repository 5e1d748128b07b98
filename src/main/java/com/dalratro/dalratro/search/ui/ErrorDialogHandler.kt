/*
 * Authentication callback for the search activity in which start and finish do nothing. Failure
 * reports are moved onto the UI thread and dropped once the activity is finishing. With no
 * network, a short toast with a fixed no-internet text replaces the callback's message. Otherwise
 * an alert shows that message under a generic title with a no-op yes button.
 */
package com.dalratro.dalratro.search.ui

import android.widget.Toast
import callbacks.AuthCallback
import app.cache.CarrierLoader
import com.dalratro.dalratro.R
import org.jetbrains.anko.alert
import app.util2.ContextUtils

/**
 * Shows an error when authentication fails and preloads carriers when it succeeds.
 */
class ErrorDialogHandler(private val activity: SearchActivityKt) : AuthCallback {
    private fun showError(activity: SearchActivityKt, message: String) {
        if (!ContextUtils.isNetworkConnected(activity)) {
            val error = activity.getString(R.string.error_no_internet)
            val toast = Toast.makeText(activity, error, Toast.LENGTH_SHORT)
            toast.show()
        } else {
            activity.alert(message, activity.getString(R.string.error_generic_title), AlertBuilderAction::buildAlert).show()
        }
    }

    override fun onStart() {}
    override fun onSuccess() {
        CarrierLoader.preloadCarriers(activity)
    }

    override fun onFailure(message: String) {
        // A finishing activity's window is being torn down, so no dialog or toast is attempted for
        // it.
        if (!activity.isFinishing) {
            activity.runOnUiThread { showError(activity, message) }
        }
    }

    override fun onFinish() {}
}
