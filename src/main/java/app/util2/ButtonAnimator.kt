/*
 * Both helpers run for DURATION, 200 ms: crossFade swaps two overlapping views by alpha, and
 * animateBackgroundColor interpolates between plain colours with ArgbEvaluator. animateTransition
 * and animateBorder only forward to them.
 */
package app.util2

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Animations shared by the filter and sort buttons: one look of a button fades into another, and
 * border or background colours fade to a new colour.
 */
object ButtonAnimator {

    private const val DURATION = 200L

    /** Fades "from" out (then GONE) and "to" in. */
    fun crossFade(from: View, to: View) {
        // Zero alpha before VISIBLE keeps "to" from flashing fully opaque for a frame.
        to.alpha = 0f
        to.visibility = View.VISIBLE
        // Clears any listener left on the view's shared animator by an earlier animation.
        to.animate().alpha(1f).setDuration(DURATION).setListener(null)
        from.animate().alpha(0f).setDuration(DURATION).withEndAction {
            from.visibility = View.GONE
            // Alpha is reset once hidden, so making the view VISIBLE later shows it opaque.
            from.alpha = 1f
        }
    }

    /** A button moving from one state look to another. */
    fun animateTransition(from: View, to: View) {
        crossFade(from, to)
    }

    /** Fades a border's colour to the given colour resource. */
    fun animateBorder(view: View, @ColorRes toColor: Int) {
        animateBackgroundColor(view, toColor)
    }

    /**
     * Fades the view's background colour to the given colour resource. A background that is no
     * plain colour is set at once.
     */
    fun animateBackgroundColor(view: View, @ColorRes toColor: Int) {
        val targetColor = ContextCompat.getColor(view.context, toColor)
        // Null when there is no background or it is a gradient, shape or other non-colour
        // drawable.
        val fromColor = (view.background as? ColorDrawable)?.color
        if (fromColor == null) {
            view.setBackgroundColor(targetColor)
            return
        }
        if (fromColor == targetColor) {
            return
        }
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, targetColor).setDuration(DURATION)
        animator.addUpdateListener { animation ->
            view.setBackgroundColor(animation.animatedValue as Int)
        }
        animator.start()
    }
}
