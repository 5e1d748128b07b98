/*
 * Runs a modal overlay that confirms, performs and reports the cancellation of a trip order. The
 * host calls bindOrder to reset the dialog to its confirmation panel and fill in the refund text,
 * then calls show to slide the modal in and fade the backdrop. The retry button starts the
 * cancellation: the progress panel shows while a background call runs, and the success or failure
 * panel replaces it on the UI thread. When the dialog is dismissed after a successful
 * cancellation, the host activity is restarted with the cancelled order the server returned.
 */
package com.dalratro.dalratro.mytrips.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import app.cache.CurrencyManager
import app.util2.BuildInfo
import app.util2.TextFormatter
import app.util2.ViewHelper

import com.google.gson.GsonBuilder
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.tix.trips.OrderModel
import com.dalratro.dalratro.model.tix.trips.RefundModel
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsNewActivity

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.math.BigDecimal
import java.util.HashMap

/**
 * The layout must contain the backdrop, close, retry, modal and state-panel ids used below;
 * onFinishInflate wires their clicks.
 */
class TripCancellationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Set only by bindOrder, so bindOrder must run before the retry button is clicked or the
     * dialog is dismissed after a cancellation; otherwise reading this lateinit throws.
     */
    private lateinit var activity: MyTripDetailsNewActivity
    private lateinit var order: OrderModel

    /**
     * Becomes true in showSuccessState and is never reset, so every later animated dismiss reopens
     * the order details.
     */
    private var cancelled = false
    /**
     * Holds the order returned by a cancellation whose status is "CANCELLED"; stays null after a
     * failure, so openOrderDetails then does nothing.
     */
    private var cancelledOrder: OrderModel? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        val closeClickListener = View.OnClickListener { onCloseClick(it) }
        findViewById<TripCancellationView>(R.id.cv_backdrop).setOnClickListener(closeClickListener)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(closeClickListener)
        findViewById<TextView>(R.id.tv_close).setOnClickListener(closeClickListener)

        findViewById<TextView>(R.id.tv_retry).setOnClickListener { onRetryClick(it) }
    }

    /**
     * Without animation the whole view is hidden. With animation only the backdrop and the modal
     * are hidden, each when its own animation ends, and this view itself keeps its visibility.
     */
    fun dismiss(animated: Boolean) {
        if (!animated) {
            visibility = View.GONE
            return
        }

        val backdrop = findViewById<TripCancellationView>(R.id.cv_backdrop)
        backdrop.animate()
                .alpha(0.0f)
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<TripCancellationView>(R.id.cv_backdrop).visibility = View.GONE
                    }
                })

        val slideOutTop = AnimationUtils.loadAnimation(context, R.anim.bottom_down)
        slideOutTop.setAnimationListener(object : Animation.AnimationListener {
            // Opening the details when the slide starts lets the activity restart while the modal
            // is still leaving the screen.
            override fun onAnimationStart(animation: Animation) {
                if (cancelled) openOrderDetails()
            }
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(R.id.cl_modal).visibility = View.GONE
            }
        })
        findViewById<ConstraintLayout>(R.id.cl_modal).startAnimation(slideOutTop)
    }

    fun bindOrder(activity: MyTripDetailsNewActivity, order: OrderModel) {
        findViewById<ConstraintLayout>(R.id.cl_confirmation).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.cl_progress).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_success).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_failure).visibility = View.GONE

        this.activity = activity
        this.order = order

        val tripName = order.firstTrip?.carrierName ?: ""

        // Comparison uses compareTo, so a reduction of 0.00 counts as no refund just as 0 does;
        // for example, 0.00 selects the no-fee text and 25.00 selects the formatted refund text.
        if (!hasRefund(order.cancellation?.refund)) {
            findViewById<AppCompatTextView>(R.id.tv_confirmation).text =
                    resources.getString(R.string.mytrips_cancellation_trip_cancel_confirmation_no_fee)
        } else {
            val refundText = getRefundText(order.cancellation?.refund)
            findViewById<AppCompatTextView>(R.id.tv_confirmation).text =
                    String.format(resources.getString(R.string.mytrips_cancellation_trip_cancel_confirmation),
                            tripName, refundText)
        }
    }

    fun show() {
        if (visibility == View.VISIBLE) return

        val slideInTop = AnimationUtils.loadAnimation(context, R.anim.bottom_up)
        findViewById<ConstraintLayout>(R.id.cl_modal).startAnimation(slideInTop)
        findViewById<ConstraintLayout>(R.id.cl_modal).visibility = View.VISIBLE

        val backdrop = findViewById<TripCancellationView>(R.id.cv_backdrop)
        backdrop.alpha = 0.0f
        backdrop.visibility = View.VISIBLE
        // Clearing the listener is needed because a ViewPropertyAnimator keeps its listener;
        // otherwise the fade-out listener from dismiss would hide the backdrop when this fade-in
        // ends.
        backdrop.animate()
                .alpha(1.0f)
                .setDuration(500)
                .setListener(null)
    }

    /**
     * INVISIBLE rather than GONE keeps the confirmation panel's space in the layout, so the
     * progress panel appears without the modal changing size.
     */
    private fun showProgressState() {
        findViewById<ConstraintLayout>(R.id.cl_confirmation).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.cl_failure).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_progress).visibility = View.VISIBLE
    }

    private fun showSuccessState() {
        findViewById<ConstraintLayout>(R.id.cl_progress).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_success).visibility = View.VISIBLE

        // Two spaces are appended so that one stays as a gap and the last becomes the checkmark;
        // for "Cancelled" the length is 11 and the span covers index 10 to 11.
        val tripCancelledText = SpannableString(resources.getString(R.string.mytrips_cancellation_trip_cancelled) + "  ")
        val checkmarkDrawable = AppCompatResources.getDrawable(context, R.drawable.checkmark)!!
        checkmarkDrawable.setBounds(0, 0, checkmarkDrawable.intrinsicWidth, checkmarkDrawable.intrinsicHeight)
        // the checkmark replaces the trailing space
        tripCancelledText.setSpan(ImageSpan(checkmarkDrawable, ImageSpan.ALIGN_BASELINE),
                tripCancelledText.length - 1, tripCancelledText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<AppCompatTextView>(R.id.tv_trip_cancelled).text = tripCancelledText
        val contactInfoLink = String.format("<a href='%1\$s'>%2\$s</a>",
                context.getString(R.string.mytrips_carrier_contacts_url),
                context.getString(R.string.mytrips_cancellation_trip_cancelled_contact_info_2))
        val contactInfoText = context.getString(R.string.mytrips_cancellation_trip_cancelled_contact_info_1) + " " +
                contactInfoLink + " " +
                context.getString(R.string.mytrips_cancellation_trip_cancelled_contact_info_3)
        findViewById<AppCompatTextView>(R.id.trip_cancellation_dialog_success_messsage2).let {
            it.isClickable = true
            it.movementMethod = LinkMovementMethod.getInstance()
            it.text = TextFormatter.parseHtml(TextFormatter.divToLineBreaks(contactInfoText))
        }
        ViewHelper.styleLinks(findViewById<AppCompatTextView>(R.id.trip_cancellation_dialog_success_messsage2))

        // Marks the order as cancelled so that the next animated dismiss opens the cancelled
        // order's details.
        cancelled = true
    }

    private fun showFailureState() {
        findViewById<ConstraintLayout>(R.id.cl_progress).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_failure).visibility = View.VISIBLE

        val carrierContactInfoLink = String.format("<a href='%1\$s'>%2\$s</a>",
                context.getString(R.string.mytrips_carrier_contacts_url),
                context.getString(R.string.mytrips_cancellation_carrier_contact_info_2))
        // The first contact-info string is used as a format pattern, and the link markup is
        // inserted in place of its first argument.
        val contactInfoText = String.format(context.getString(R.string.mytrips_cancellation_carrier_contact_info_1),
                carrierContactInfoLink)
        findViewById<AppCompatTextView>(R.id.trip_cancellation_dialog_failure_messsage2).let {
            it.isClickable = true
            it.movementMethod = LinkMovementMethod.getInstance()
            it.text = TextFormatter.parseHtml(TextFormatter.divToLineBreaks(contactInfoText))
        }
        ViewHelper.styleLinks(findViewById<AppCompatTextView>(R.id.trip_cancellation_dialog_failure_messsage2))
    }

    private fun onCloseClick(view: View) {
        dismiss(true)
    }

    private fun hasRefund(refund: RefundModel?): Boolean {
        return refund != null && refund.totalReductions > BigDecimal(0.0)
    }

    /**
     * The null branch formats a zero price; bindOrder only calls this after hasRefund returned
     * true, so from there the refund is never null. A missing currency falls back to "USD".
     */
    private fun getRefundText(refund: RefundModel?): String {
        if (refund == null) {
            return CurrencyManager.formatPrice(activity, BigDecimal(0.0))
        } else {
            return CurrencyManager.formatPriceIn(activity, refund.totalReductions, refund.currency ?: "USD")
        }
    }

    private fun onRetryClick(view: View) {
        startCancellation()
    }

    private fun startCancellation() {
        showProgressState()

        doAsync {
            // serializeNulls keeps the key when orderId is null, so the request body is
            // {"order_id":null} rather than an empty object.
            val data = HashMap<String, Any?>()
            data["order_id"] = order.orderId
            val json = GsonBuilder().serializeNulls().create()
            val cancelResult = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getCancelledTrips(json.toJson(data))

            uiThread {
                // Any null along the result chain, or any status other than "CANCELLED", leads to
                // the failure panel, where the retry button can start the call again.
                if (cancelResult?.result?.cancellation?.status == "CANCELLED") {
                    // Stored before showSuccessState so that a dismiss following the success
                    // already has the order to open.
                    cancelledOrder = cancelResult?.result
                    showSuccessState()
                } else {
                    showFailureState()
                }
            }
        }
    }

    /**
     * Hands the returned order to the activity, which restarts with it; a null cancelledOrder
     * skips this.
     */
    private fun openOrderDetails() {
        cancelledOrder?.let { activity.restartWithOrder(it) }
    }
}
