/*
 * A bottom panel overlay for choosing how many travelers and wheelchair spaces to book, which
 * reports the choice to a listener when it is dismissed. show() fades the root in and slides the
 * panel up. Tapping the backdrop or the done icon hides it again and reports the traveler count,
 * plus the wheelchair count only while the wheelchair checkbox is ticked. The plus and minus
 * handlers clamp each count, push each other's count so travelers do not fall below wheelchairs,
 * redraw the stepper icons and send an analytics event tagged with the latest itinerary id. Child
 * views are found once through getCachedView and reused afterwards.
 */
package com.dalratro.dalratro.tripsummary.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsManager
import app.epoxy.models.ViewIds
import com.google.gson.Gson
import com.dalratro.dalratro.R

/**
 * The view is also its own backdrop: the seatSelectionRoot lookup is cast to this class, and that
 * root is faded and tapped to dismiss.
 */
class SeatSelectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    // ==============================================================
    // == Interface ==
    // ==============================================================

    interface SeatSelectionListener {
        /**
         * Called on every dismissal, whether or not the counts changed. Wheelchairs is 0 whenever
         * the checkbox is unticked, even if the stepper still shows a higher number.
         */
        fun onSeatsConfirmed(travelers: Int, wheelchairs: Int)
    }

    // ==============================================================
    // == Local Vars ==
    // ==============================================================

    private var listener: SeatSelectionListener? = null

    /**
     * Lets show() skip the slide-in when the panel is already up. hidePanel clears it at the start
     * of the fade-out, not when the fade ends.
     */
    private var panelShown = false

    /**
     * Changed only by updateAdaCheckbox, and kept in step with the visibility of the wheelchairs
     * row.
     */
    private var wheelchairSelected = false

    /**
     * Starts at 1, and the minus handler never takes it below 1.
     */
    private var travelerCount = 1

    /**
     * Both limits are read at each step and redraw, but the setters do not redraw. Icons reflect a
     * new limit only at the next count change.
     */
    private var maxSeats = 4
    private var maxWheelchairs = 2

    /**
     * Kept while the checkbox is unticked, so ticking it again restores the previous number.
     */
    private var wheelchairCount = 0

    /**
     * Holds the id from the latest show() and is attached to each traveler and wheelchair
     * analytics event.
     */
    private var itineraryId = ""

    // ==============================================================
    // == Protected Methods ==
    // ==============================================================

    protected override fun onFinishInflate() {
        // The child views exist only after inflation, so all initial drawing and wiring happens
        // here.
        super.onFinishInflate()

        // With the default state this unticks the box and hides the wheelchairs row and bus
        // message.
        updateAdaCheckbox(wheelchairSelected)

        // Draws both steppers so their icons match the starting counts before any tap.
        setNumTravelers(travelerCount)
        setNumWheelchairs(wheelchairCount)

        // Starts the closed state with the same fade and slide used on dismissal. The views become
        // GONE when those animations end.
        hidePanel()

        // Shared by the backdrop and the done icon. The panel starts hiding before the listener
        // hears the result.
        val confirmListener = View.OnClickListener({
            hidePanel()
            listener?.onSeatsConfirmed(travelerCount, if (wheelchairSelected) wheelchairCount else 0)
        })

        // Confirm seats
        (getCachedView(ViewIds.seatSelectionRoot) as SeatSelectionView).setOnClickListener(confirmListener)
        (getCachedView(ViewIds.seatSelectionDone) as ImageView).setOnClickListener(confirmListener)

        // Adjust travelers
        (getCachedView(ViewIds.travelersMinus) as ImageView).setOnClickListener({
            subtractTraveler()
        });
        (getCachedView(ViewIds.travelersPlus) as ImageView).setOnClickListener({ addTraveler() })

        // Adjust wheelchairs
        (getCachedView(ViewIds.wheelchairsMinus) as ImageView).setOnClickListener({ subtractWheelchair() })
        (getCachedView(ViewIds.wheelchairsPlus) as ImageView).setOnClickListener({ addWheelchair() })

        // Toggle ADA checkbox
        val checkboxClickListener = View.OnClickListener({
            // The row's visibility stands in for the checkbox state, because updateAdaCheckbox
            // shows the row exactly when it ticks the box.
            if ((getCachedView(ViewIds.wheelchairsRow) as RelativeLayout).visibility == VISIBLE) {
                updateAdaCheckbox(false)
                // The event records the new state, not the old one.
                trackWheelchairToggle(false)
            } else {
                updateAdaCheckbox(true)
                trackWheelchairToggle(true)
            }
        })
        (getCachedView(ViewIds.wheelchairCheckbox) as ImageView).setOnClickListener(checkboxClickListener)
        (getCachedView(ViewIds.wheelchairLabel) as TextView).setOnClickListener(checkboxClickListener)
    }

    // ==============================================================
    // == Public Methods ==
    // ==============================================================

    fun setListener(listener: SeatSelectionListener) {
        this.listener = listener
    }

    /**
     * Only stored. The plus icon is re-greyed on the next setNumTravelers call.
     */
    fun setMaxSeats(maxSeats: Int) {
        this.maxSeats = maxSeats
    }

    fun setMaxWheelchairs(maxWheelchairs: Int) {
        this.maxWheelchairs = maxWheelchairs
    }

    /**
     * INVISIBLE keeps the checkbox's space in the layout. Hiding it does not change
     * wheelchairSelected, so a ticked state is still reported on confirm.
     */
    fun setShowADA(showADA: Boolean) {
        if (showADA) {
            (getCachedView(ViewIds.wheelchairCheckbox) as ImageView).visibility = View.VISIBLE
            (getCachedView(ViewIds.wheelchairLabel) as TextView).visibility = View.VISIBLE
        } else {
            (getCachedView(ViewIds.wheelchairCheckbox) as ImageView).visibility = View.INVISIBLE
            (getCachedView(ViewIds.wheelchairLabel) as TextView).visibility = View.INVISIBLE
        }
    }

    fun show(itineraryId: String) {
        // Stored before the early return, so a repeat call while open still retargets later
        // analytics events.
        this.itineraryId = itineraryId
        if (panelShown) return
        // Show panel
        val bottomUp: Animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up)
        (getCachedView(ViewIds.seatSelectionPanel) as LinearLayout).startAnimation(bottomUp)
        (getCachedView(ViewIds.seatSelectionPanel) as LinearLayout).visibility = View.VISIBLE
        (getCachedView(ViewIds.seatSelectionRoot) as SeatSelectionView).setAlpha(0f)
        (getCachedView(ViewIds.seatSelectionRoot) as SeatSelectionView).setVisibility(View.VISIBLE)
        (getCachedView(ViewIds.seatSelectionRoot) as SeatSelectionView).animate().alpha(1f).setDuration(500).setListener(null)
        // Set after the animations start; the hidePanel fade-out clears it.
        panelShown = true
    }

    /**
     * Found views are kept for the life of this view. Ids that are not found are not stored, so
     * they are looked up again on the next call.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()

    /**
     * Returns the cached view, or searches the hierarchy with findViewById and caches any hit.
     */
    fun getCachedView(viewId: Int): View? {
        var view = viewCache.get(viewId)
        if (view == null) {
            view = findViewById<View>(viewId)
            if (view == null) return null

            viewCache.put(viewId, view)
        }

        return view
    }

    /**
     * Two independent animations run here: a 500 ms alpha fade on the root and the bottom_down
     * slide on the panel. Each one sets its own target to GONE when it ends.
     */
    private fun hidePanel() {
        // Hide panel
        panelShown = false
        (getCachedView(ViewIds.seatSelectionRoot) as SeatSelectionView).animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            // The root stays VISIBLE during the fade and is removed from layout only when the fade
            // ends.
            override fun onAnimationEnd(animation: Animator) {
                (getCachedView(ViewIds.seatSelectionRoot) as SeatSelectionView).visibility = View.GONE
            }
        })

        val bottomDown: Animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down)
        bottomDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Without this the panel would reappear at its laid-out position after the slide
            // animation finishes.
            override fun onAnimationEnd(animation: Animation) {
                (getCachedView(ViewIds.seatSelectionPanel) as LinearLayout).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        (getCachedView(ViewIds.seatSelectionPanel) as LinearLayout).startAnimation(bottomDown)
    }

    /**
     * Sets the checkbox icon, the wheelchairs row and bus message visibility, the text colours and
     * wheelchairSelected together, so these never disagree.
     */
    private fun updateAdaCheckbox(on: Boolean) {
        if (on) {
            (getCachedView(ViewIds.wheelchairCheckbox) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_checkbox_checked))
            (getCachedView(ViewIds.wheelchairsRow) as RelativeLayout).visibility = View.VISIBLE
            (getCachedView(ViewIds.busMessage) as TextView).visibility = View.VISIBLE
            wheelchairSelected = true

            (getCachedView(ViewIds.wheelchairLabel) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.w_obsidian))

            (getCachedView(ViewIds.busMessage) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.w_obsidian))
            (getCachedView(ViewIds.busMessage) as TextView).setTypeface(null, Typeface.ITALIC)
        } else {
            (getCachedView(ViewIds.wheelchairCheckbox) as ImageView).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.w_ic_checkbox_unchecked))
            (getCachedView(ViewIds.wheelchairsRow) as RelativeLayout).visibility = View.GONE
            (getCachedView(ViewIds.busMessage) as TextView).visibility = View.GONE
            // The bus message keeps its italic obsidian style here because it is hidden.
            wheelchairSelected = false

            (getCachedView(ViewIds.wheelchairLabel) as TextView).setTextColor(ContextCompat.getColor(getContext(), R.color.w_space_gray))
        }
    }

    // ==============================================================
    // == Traveler/Wheelchair Functions ==
    // ==============================================================

    private fun addTraveler() {
        // Example: with maxSeats 4 and travelerCount 4, a tap does nothing and sends no event.
        if (travelerCount + 1 > maxSeats) return
        travelerCount++
        setNumTravelers(travelerCount)
        trackTravelers("add_traveler", travelerCount)
    }

    private fun subtractTraveler() {
        // At 1 traveler a tap is ignored, so the count never reaches 0.
        if (travelerCount - 1 == 0) return
        travelerCount--
        setNumTravelers(travelerCount)
        trackTravelers("subtract_traveler", travelerCount)

        // If travelers is less than wheelchairs, decrement wheelchairs
        if (wheelchairCount > travelerCount) {
            // Example: with 3 travelers and 3 wheelchairs, removing a traveler leaves 2 and 2.
            // Only the traveler event is sent for this.
            wheelchairCount = travelerCount
            setNumWheelchairs(wheelchairCount)
        }
    }

    private fun addWheelchair() {
        // Example: with maxWheelchairs 2 and wheelchairCount 2, the tap is ignored.
        if (wheelchairCount + 1 > maxWheelchairs) return
        wheelchairCount++
        setNumWheelchairs(wheelchairCount)
        trackWheelchairs("add_wheelchair", wheelchairCount)

        // If travelers is less than wheelchairs, increment travelers
        if (travelerCount < wheelchairCount) {
            // Example: with 1 traveler and 1 wheelchair, adding a wheelchair gives 2 and 2. This
            // raise skips the maxSeats check and sends no traveler event.
            travelerCount = wheelchairCount
            setNumTravelers(travelerCount)
        }
    }

    private fun subtractWheelchair() {
        // Stops at 0. Travelers are not changed, because fewer wheelchairs never breaks travelers
        // ≥ wheelchairs.
        if (wheelchairCount - 1 < 0) return
        wheelchairCount--
        setNumWheelchairs(wheelchairCount)
        trackWheelchairs("subtract_wheelchair", wheelchairCount)
    }

    // ==============================================================
    // == UI Functions ==
    // ==============================================================

    private fun setNumTravelers(numTravelers: Int) {
        (getCachedView(ViewIds.travelersMinus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_minus_active))
        (getCachedView(ViewIds.travelersPlus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_plus_active))

        // Both icons are reset to active first, then greyed at the limits. The equality tests
        // leave plus active if the count is above a lowered maxSeats.
        if (numTravelers == 1) (getCachedView(ViewIds.travelersMinus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_minus))
        if (numTravelers == maxSeats) (getCachedView(ViewIds.travelersPlus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_plus))

        (getCachedView(ViewIds.travelersCount) as TextView).text = numTravelers.toString()
    }

    /**
     * Mirrors setNumTravelers with 0 as the lower limit, and also picks the bus message to suit
     * the count.
     */
    private fun setNumWheelchairs(numWheelchairs: Int) {
        (getCachedView(ViewIds.wheelchairsMinus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_minus_active))
        (getCachedView(ViewIds.wheelchairsPlus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_plus_active))

        // The message is rewritten on each redraw, so reaching the limit and moving back off it
        // switches between the two strings.
        if (numWheelchairs == 0) (getCachedView(ViewIds.wheelchairsMinus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_minus))
        // set message to pair up with plus
        if (numWheelchairs == maxWheelchairs) {
            (getCachedView(ViewIds.wheelchairsPlus) as ImageView).setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.w_ic_plus))
            (getCachedView(ViewIds.busMessage) as TextView).text = getContext().getString(R.string.seatselector_bus_message2)
        } else {
            // restore original message
            (getCachedView(ViewIds.busMessage) as TextView).text = getContext().getString(R.string.seatselector_bus_message)
        }

        (getCachedView(ViewIds.wheelchairsCount) as TextView).text = numWheelchairs.toString()
    }

    // ==============================================================
    // == Analytics ==
    // ==============================================================

    private fun trackTravelers(action: String, travelers: Int) {
        // Gson turns the map into a JSON object string, which is passed as the event's attribute
        // payload.
        val attrs = HashMap<String, Any>()
        attrs.put("itinerary_id", itineraryId)
        attrs.put("travelers", travelers)
        val jsonAttrs = Gson().toJson(attrs)
        AnalyticsManager.trackStructuredEvent("ticket_summary", "click", action, jsonAttrs)
    }

    private fun trackWheelchairs(action: String, wheelchairs: Int) {
        val attrs = HashMap<String, Any>()
        attrs.put("itinerary_id", itineraryId)
        attrs.put("wheelchairs", wheelchairs)
        val jsonAttrs = Gson().toJson(attrs)
        AnalyticsManager.trackStructuredEvent("ticket_summary", "click", action, jsonAttrs)
    }

    /**
     * Unlike the count events, this payload carries no itinerary id.
     */
    private fun trackWheelchairToggle(isSelected: Boolean) {
        val attrs = HashMap<String, Any>()
        attrs.put("selected", isSelected)
        val jsonAttrs = Gson().toJson(attrs)
        AnalyticsManager.trackStructuredEvent("ticket_summary", "click", "wheelchair", jsonAttrs)
    }
}
