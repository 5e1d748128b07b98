/*
 * A bottom panel that shows a carrier warning and a currency conversion notice, slides and fades
 * in on show(), and fades and slides out when a close target is tapped. The text setters reveal
 * only their own text views, so the panel appears only once show() runs. Both show() and dismiss()
 * drive the container's slide and the message view's fade, and every child is reached through
 * findCachedView.
 */
package com.dalratro.dalratro.booking.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratro.dalratro.R
import app.epoxy.models.ViewIds

class CarrierMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {
    /**
     * Child views keyed by id, filled lazily by findCachedView; nothing here removes entries.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Unanimated, the whole panel is hidden at once. Animated, the message view fades to 0 over
     * 500 ms while the container plays bottom_down, and each is set to GONE in its own end
     * callback.
     */
    fun dismiss(animated: Boolean) {
        if (animated.not()) {
            visibility = GONE
            return
        }

        findCachedView<CarrierMessageView>(ViewIds.carrierMessageView).animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findCachedView<CarrierMessageView>(ViewIds.carrierMessageView).visibility = GONE
                }
            })
        AnimationUtils.loadAnimation(context, R.anim.bottom_down).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    findCachedView<ConstraintLayout>(ViewIds.carrierMessageContainer).visibility = GONE
                }
            })
            findCachedView<ConstraintLayout>(ViewIds.carrierMessageContainer).startAnimation(this)
        }
    }

    /**
     * Show lightweight message that book on carrier site.
     * Click on message to dismiss.
     */
    fun showCarrierWarning(carrierName: String, isFlights: Boolean) {
        // For flights the fixed message is used and carrierName is ignored; otherwise carrierName
        // fills the template.
        if (isFlights) {
            val msg = context.getString(R.string.booking_browser_deeplink_flights_warning_message)
            findCachedView<TextView>(ViewIds.carrierWarningText).text = msg
        } else {
            val format = context.getString(R.string.booking_browser_deeplink_carrier_warning_message)
            val msg = String.format(format, carrierName)
            findCachedView<TextView>(ViewIds.carrierWarningText).text = msg
        }
        findCachedView<TextView>(ViewIds.carrierWarningText).visibility = VISIBLE
    }

    /**
     * Shows message informing user of the currency conversion between their currency and the
     * carriers currency.
     */
    fun showConversionNotice(carrierName: String, carrierCurrency: String, userCurrency: String) {
        val format = context.getString(R.string.tripsummary_conversionrate_notice_message)
        // Arguments fill the template in order: carrier name, carrier currency, user currency.
        val msg = String.format(format, carrierName, carrierCurrency, userCurrency)

        findCachedView<TextView>(ViewIds.conversionNoticeText).text = msg
        findCachedView<TextView>(ViewIds.conversionNoticeText).visibility = VISIBLE
    }

    /**
     * Hide carrier message.
     */
    fun hide() {
        visibility = GONE
    }

    fun show() {
        // Returning early keeps a visible panel from replaying the slide-in and registering its
        // listeners again.
        if (visibility == VISIBLE) return

        // One listener is set on the panel, the close text and the close icon, so a tap on any of
        // them runs the animated dismiss.
        val closeListener = OnClickListener { dismiss(true) }
        this.findCachedView<CarrierMessageView>(ViewIds.carrierMessageView).setOnClickListener(closeListener)
        this.findCachedView<TextView>(ViewIds.closeText).setOnClickListener(closeListener)
        this.findCachedView<ImageView>(ViewIds.closeIcon).setOnClickListener(closeListener)

        val slideUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up)
        this.findCachedView<ConstraintLayout>(ViewIds.carrierMessageContainer).startAnimation(slideUp)
        this.findCachedView<ConstraintLayout>(ViewIds.carrierMessageContainer).visibility = VISIBLE

        // Alpha is reset to 0 so the fade-in starts from transparent.
        this.findCachedView<CarrierMessageView>(ViewIds.carrierMessageView).alpha = 0f
        this.findCachedView<CarrierMessageView>(ViewIds.carrierMessageView).visibility = VISIBLE
        // setListener(null) clears the end listener left on this animator by an animated dismiss,
        // which would otherwise set the view GONE when this fade-in ends.
        this.findCachedView<CarrierMessageView>(ViewIds.carrierMessageView).animate()
            .alpha(1f)
            .setDuration(500)
            .setListener(null)
    }

    /**
     * Looks up a view by id, keeping found views in a cache for later lookups.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T {
        // A miss falls back to findViewById and caches only a non-null result, so an id absent
        // from the layout is searched again on each call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }
}
