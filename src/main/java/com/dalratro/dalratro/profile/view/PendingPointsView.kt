/*
 * Toggles a pending-points banner made of a text view inside a layout, using paired enter and exit
 * animations. Both children start hidden once inflation finishes. showPendingPoints slides the
 * layout up and fades the text in. hidePendingPoints runs the reverse, and tapping the text or the
 * dismiss view also calls it. The isPendingVisible flag turns each call into a no-op when the
 * banner is already in the requested state.
 */
package com.dalratro.dalratro.profile.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratro.dalratro.R

class PendingPointsView  @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Hide clears this before its animations start, and show sets it after its animations are
     * launched, so a repeated call during an animation returns at once.
     */
    private var isPendingVisible = false;

    override fun onFinishInflate() {
        super.onFinishInflate();
        // Children can be found only once inflation has finished, so this is the earliest point
        // where they can be hidden and given click listeners.
        findViewById<View>(R.id.PointsPendingText).visibility = View.GONE;
        findViewById<ConstraintLayout>(R.id.PointsPendingLayout).visibility = View.GONE
        val listener: View.OnClickListener = object:View.OnClickListener  {
            override fun onClick(v: View?) {
                hidePendingPoints();
            }
        }
        findViewById<View>(R.id.PointsPendingText).setOnClickListener(listener);
        findViewById<View>(R.id.PointsPendingDismiss).setOnClickListener(listener);
    }

    fun hidePendingPoints() {
        if (!isPendingVisible) {
            return
        }
        isPendingVisible = false;
        // The text is set GONE only when the 500 ms fade ends, so it keeps its place in the layout
        // while fading.
        findViewById<View>(R.id.PointsPendingText).animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                findViewById<View>(R.id.PointsPendingText).visibility = View.GONE
            }
        })
        val anim = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        anim.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(R.id.PointsPendingLayout).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {
            }
        });
        findViewById<ConstraintLayout>(R.id.PointsPendingLayout).startAnimation(anim)
    }

    fun showPendingPoints() {
        if (isPendingVisible) {
            return
        }
        var anim: Animation = AnimationUtils.loadAnimation(context!!, R.anim.bottom_up);
        findViewById<ConstraintLayout>(R.id.PointsPendingLayout).startAnimation(anim);
        findViewById<ConstraintLayout>(R.id.PointsPendingLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.PointsPendingText).setAlpha(0f)
        findViewById<View>(R.id.PointsPendingText).visibility = View.VISIBLE
        // A view's property animator keeps its last listener between animate() calls. Clearing it
        // stops the end of this fade-in from running the hide listener and setting the text GONE
        // again.
        findViewById<View>(R.id.PointsPendingText).animate().alpha(1f).setDuration(500).setListener(null)
        isPendingVisible = true;
    }
}
