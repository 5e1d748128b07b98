/*
 * Shows the payment progress of one trip as a title plus one of three status images, with an
 * optional error message. Every child lookup goes through findCachedView, which keeps findViewById
 * results in viewCache. showState first hides all three images and stops the spinner, then reveals
 * the image for the requested state, so states can be set in any order. onFinishInflate hides the
 * error text and sets the None state, so no image is visible at first.
 */
package com.dalratro.dalratro.booking_native.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity.PaymentStatus

class PaymentProcessingItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Maps a view id to the found view; only non-null lookups are stored, so an id that is not
     * found is searched again on every call.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        (findCachedView(ViewIds.error_message) as TextView).visibility = View.GONE
        showState(PaymentStatus.None)

    }

    fun bindTrip(title: String, trip_id: String) {
        (findCachedView(ViewIds.departure_name) as TextView).text = title
        // Stores the trip id as this view's tag.
        tag = trip_id
    }

    fun showError(errorMessage: String) {
        // showState never touches error_message, so once this makes the message visible it stays
        // visible through later state changes.
        showState(PaymentStatus.Error)
        (findCachedView(ViewIds.error_message) as TextView).text = errorMessage
        (findCachedView(ViewIds.error_message) as TextView).visibility = View.VISIBLE
    }

    fun showState(state: PaymentStatus) {
        (findCachedView(ViewIds.success_image) as ImageView).visibility = View.INVISIBLE
        (findCachedView(ViewIds.error_image) as ImageView).visibility = View.INVISIBLE
        (findCachedView(ViewIds.working_image) as ImageView).visibility = View.INVISIBLE
        (findCachedView(ViewIds.working_image) as ImageView).clearAnimation()

        when (state) {
            PaymentStatus.None -> {

            }
            PaymentStatus.Processing -> {
                (findCachedView(ViewIds.working_image) as ImageView).visibility = View.VISIBLE
                // Spins from 0 to 360 degrees around the image's own centre, with pivots at half
                // its width and half its height.
                val rotate = RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                // One linear turn per 1000 ms, repeated forever, gives a steady spin until the
                // next showState clears it.
                rotate.duration = 1000
                rotate.interpolator = LinearInterpolator()
                rotate.repeatCount = Animation.INFINITE
                rotate.repeatMode = Animation.RESTART

                (findCachedView(ViewIds.working_image) as ImageView).startAnimation(rotate)
            }
            PaymentStatus.Success -> {
                (findCachedView(ViewIds.success_image) as ImageView).visibility = View.VISIBLE
            }
            PaymentStatus.Error -> {
                (findCachedView(ViewIds.error_image) as ImageView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns null when no view with this id exists in the hierarchy.
     */
    fun findCachedView(viewId: Int) : View? {
        var v = viewCache[viewId]
        if (v == null) {
            val itemView = findViewById<View>(viewId)
            if (itemView != null) {
                viewCache[viewId] = itemView
                v = itemView
            }
        }
        return v
    }
}
