/*
 * Shows a modal with one of four panels (confirming, price up, not available, error) for a trip's
 * live check, and reports the user's choice to a LivelinkContract listener. The caller sets the
 * listener with setup, opens the modal with show(tripId), then picks the panel through setState.
 * showPriceChange fills in the price-up texts. Each button handler logs an EventTracker event with
 * the current tripId and then calls hide, which clears tripId and, when passed true, calls the
 * listener's onConfirm. Child views are looked up through findViewCached, which keeps found views
 * in viewCache by id.
 */
package com.dalratro.dalratro.quaridex.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.EventTracker
import app.cache.CarrierCache
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import app.livelink.LivelinkContract
import app.livelink.TripState
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.math.BigDecimal

class LivelinkModalView(context: Context, attrs: AttributeSet)
    : ConstraintLayout(context, attrs) {

    private var listener: LivelinkContract? = null
    /**
     * Last state passed to setState. hide does not reset it, so onDismissClick still sees
     * Confirming after hiding and can then call cancel.
     */
    private var state: TripState = TripState.NotSet

    fun setState(state: TripState) {
        // Clearing every panel first means only the panel for the new state stays visible,
        // whatever was shown before.
        hideAllPanels()

        this.state = state
        when (state) {
            TripState.PriceUp -> showPriceUp()
            TripState.Confirming -> showConfirming()
            TripState.Error -> showError()
            TripState.NotAvailable -> showNotAvailable()

            // Do not show a dialog for any other state
            else -> dismiss()
        }
    }

    /**
     * Set by show and cleared to an empty string by hide, so the click handlers read it for
     * tracking before they call hide.
     */
    private var tripId: String = ""

    /**
     * Shared by the modal background and the close button, which onFinishInflate wires to it.
     */
    private val clickListener = View.OnClickListener { v ->
        onDismissClick(this, v)
    }

    /**
     * Hides all sub-panels. This can be used to reset modal from arbitrary state
     */
    private fun hideAllPanels() {
        this.findViewCached<ConstraintLayout>(ViewIds.confirmingLayout)!!
                .setVisibility(View.GONE)
        this.findViewCached<ConstraintLayout>(ViewIds.priceUpLayout)!!
                .setVisibility(View.GONE)
        this.findViewCached<ConstraintLayout>(ViewIds.notAvailableLayout)!!
                .setVisibility(View.GONE)
        this.findViewCached<ConstraintLayout>(ViewIds.errorLayout)!!
                .setVisibility(View.GONE)
    }

    private fun onDismissClick(modal: LivelinkModalView, v: View) {
        // Tracking reads tripId before hide clears it. Cancel only reaches the listener when the
        // modal was dismissed in the Confirming state.
        EventTracker.trackCancelLiveCheck(modal.tripId)

        modal.hide()
        if (modal.state == TripState.Confirming) {
            modal.listener?.cancel()
        }
    }

    /**
     * Used for states that have no panel. Passing true makes hide call the listener's onConfirm.
     */
    private fun dismiss() {
        hide(true)
    }

    private fun showConfirming() {
        this.findViewCached<ConstraintLayout?>(ViewIds.confirmingLayout)!!.visibility = View.VISIBLE
   }

    private fun showError() {
        this.findViewCached<ConstraintLayout?>(ViewIds.confirmingLayout)!!.visibility = View.GONE

        val errorLayout = this.findViewCached<ConstraintLayout?>(ViewIds.errorLayout)
        errorLayout!!.visibility = View.VISIBLE
        // setOnClickListener replaces any earlier handler, so showing this panel again does not
        // stack handlers.
        this.findViewCached<TextView>(ViewIds.errorButton)!!
                .setOnClickListener { v -> onErrorClick(this, v) }
    }

    private fun onErrorClick(liveLink: LivelinkModalView, v: View) {
        EventTracker.trackCancelTripSelectionError(liveLink.tripId)
        liveLink.hide()
    }

    private fun showNotAvailable() {
        this.findViewCached<ConstraintLayout?>(ViewIds.confirmingLayout)!!.visibility = View.GONE

        val notAvailableLayout = this.findViewCached<ConstraintLayout?>(ViewIds.notAvailableLayout)
        notAvailableLayout!!.visibility = View.VISIBLE
        this.findViewCached<TextView>(ViewIds.notAvailableButton)!!
                .setOnClickListener { v -> onNotAvailableClick(this, v) }
    }

    private fun onNotAvailableClick(liveLink: LivelinkModalView, v: View) {
        EventTracker.trackCancelNotFound(liveLink.tripId)
        liveLink.hide()
    }

    private fun showPriceUp() {
        this.findViewCached<ConstraintLayout?>(ViewIds.confirmingLayout)!!.visibility = View.GONE

        val priceUpLayout = this.findViewCached<ConstraintLayout?>(ViewIds.priceUpLayout)
        priceUpLayout!!.visibility = View.VISIBLE
        this.findViewCached<TextView>(ViewIds.priceUpCancelButton)!!
            .setOnClickListener { v ->
                onPriceUpCancelClick(this, v)
            }
        this.findViewCached<TextView>(ViewIds.priceUpContinueButton)!!
            .setOnClickListener { v ->
                onPriceUpConfirmClick(this, v)
            }
    }

    private fun onPriceUpCancelClick(liveLink: LivelinkModalView, v: View) {
        EventTracker.trackCancelPriceUp(liveLink.tripId)
        liveLink.hide()
    }

    private fun onPriceUpConfirmClick(liveLink: LivelinkModalView, v: View) {
        EventTracker.trackLiveCheckContinue(liveLink.tripId)
        // Continuing passes true, so hide notifies the listener through onConfirm. The price-up
        // cancel button passes nothing and so does not.
        liveLink.hide(true)
    }

    /**
     * Hides the modal.
     */
    fun hide(userOK: Boolean = false) {
        // The outer modal is hidden at once, with no fade, unlike the 250 ms fade-in in show.
        this.findViewCached<LivelinkModalView?>(ViewIds.livelinkModal)!!.visibility = View.GONE

        // Hide all the sub-panels
        this.findViewCached<ConstraintLayout?>(ViewIds.confirmingLayout)!!.visibility = View.GONE
        this.findViewCached<ConstraintLayout?>(ViewIds.priceUpLayout)!!.visibility = View.GONE
        this.findViewCached<ConstraintLayout?>(ViewIds.notAvailableLayout)!!.visibility = View.GONE
        this.findViewCached<ConstraintLayout?>(ViewIds.errorLayout)!!.visibility = View.GONE

        // Let the listener know we dismissed
        if (userOK) {
            this.listener?.onConfirm()
        }
        // Cleared last, because every handler that calls hide has already used the id for
        // tracking.
        this.tripId = ""
    }

    /**
     * Fills in the price-up panel with the old and new prices.
     */
    fun showPriceChange(trip: MultiTripModel,
                        tripPrice: BigDecimal,
                        liveLinkPrice: BigDecimal) {
        // The old price fills the format argument of the "change from" string, while the live
        // price is shown on its own. Both go through CurrencyManager.formatPrice.
        val priceChange = this.findViewCached<TextView>(ViewIds.priceChangeText)!!
        priceChange.text = String.format(
                resources.getString(R.string.quaridex_livecheck_price_up_change_from),
                CurrencyManager.formatPrice(context, tripPrice)
        )

        val priceUp = this.findViewCached<TextView>(ViewIds.priceUpText)!!
        priceUp.text = CurrencyManager.formatPrice(context, liveLinkPrice)

        // Multi-legged trips get a fixed text. Otherwise the carrier name from CarrierCache is put
        // into the format string.
        if (trip.isMultiLegged) {
            this.findViewCached<TextView>(ViewIds.priceIncreaseText)!!.text =
                    resources.getString(R.string.quaridex_price_increase_routed)
        } else {
            this.findViewCached<TextView>(ViewIds.priceIncreaseText)!!.text =
                    String.format(
                        resources.getString(R.string.quaridex_price_increase),
                        CarrierCache.getCarrierName(trip.carrier))
        }
    }

    /**
     * Displays the modal.
     */
    fun show(tripdId: String) {
        // The id is stored even when the modal is already showing, so a second show call changes
        // which trip later tracking reports.
        this.tripId = tripdId

        val modalView = this.findViewCached<LivelinkModalView?>(ViewIds.livelinkModal)!!
        val modAlreadyVisible = modalView.visibility == View.VISIBLE
        if (modAlreadyVisible) {
            return
        }

        // Starting from alpha 0 gives a 250 ms fade-in. setListener(null) drops any listener left
        // on this view's animator by an earlier animation.
        modalView.alpha = 0f
        modalView.visibility = View.VISIBLE
        modalView.animate()
                .alpha(1f)
                .setDuration(250)
                .setListener(null)
    }

    /**
     * Handlers are attached only after inflation has added the children, since findViewById finds
     * none before that.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Setup control handlers
        this.findViewCached<LivelinkModalView?>(ViewIds.livelinkModal)!!
                .setOnClickListener(clickListener)
        this.findViewCached<ImageView?>(ViewIds.livelinkCloseButton)!!
                .setOnClickListener(clickListener)
    }

    fun setup(listener: LivelinkContract) {
        this.listener = listener
    }

    /**
     * View caching
     */
    @Suppress("UNCHECKED_CAST")
    fun <T: View?> findViewCached(id: Int): T? {
        // Only views that were found are stored, so a missing id is looked up again on every call.
        // The cast to T is unchecked, so a wrong type shows up where the result is used.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T?
    }

    /**
     * Keyed by view id. findViewCached fills it lazily, and it is never cleared.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
}
