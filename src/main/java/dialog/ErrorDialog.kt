/*
 * Builds a new platform AlertDialog on every show() call, so two calls show two dialogs.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

/**
 * An error message with an OK button. The OK button closes the dialog and then runs onClose,
 * when given. A second button labelled actionText is shown only when actionVisibility is
 * View.VISIBLE; it runs onClose too. Nothing is shown once the activity is finishing.
 */
class ErrorDialog(
    private val activity: Activity,
    private val onClose: DialogInterface.OnClickListener?,
    private val title: String,
    private val message: String,
    private val actionText: String,
    private val actionVisibility: Int
) {
    fun show() {
        // A finishing activity gets no dialog, and onClose is then never run.
        if (activity.isFinishing) return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { d, which ->
                d.dismiss()
                // Runs after dismiss, with which equal to DialogInterface.BUTTON_POSITIVE, so one
                // listener can tell OK apart from the neutral button (BUTTON_NEUTRAL).
                onClose?.onClick(d, which)
            }
        // An empty actionText also leaves the button out, whatever actionVisibility says.
        if (actionVisibility == View.VISIBLE && actionText.isNotEmpty()) {
            builder.setNeutralButton(actionText) { d, which -> onClose?.onClick(d, which) }
        }
        builder.show()
    }
}
