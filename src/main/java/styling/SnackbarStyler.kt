/*
 * Restyles a snackbar's own view in place and hands the same snackbar back.
 */
package styling

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalratro.dalratro.R
import com.google.android.material.snackbar.Snackbar

/**
 * Gives a snackbar the app's look: dark background, white text that may wrap over several lines
 * (the fee explanation is long).
 */
object SnackbarStyler {
    fun style(snackbar: Snackbar): Snackbar {
        val view = snackbar.view
        view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.w_obsidian))
        // If the Material text view is not found, only the background changes.
        view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply {
            setTextColor(ContextCompat.getColor(view.context, R.color.white))
            maxLines = 6
        }
        // Returning the snackbar allows SnackbarStyler.style(Snackbar.make(...)).show() in one
        // chain.
        return snackbar
    }
}
