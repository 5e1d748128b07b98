/*
 * Renders a booking quote summary inside a LinearLayout. bind clears the departure and return leg
 * containers and fills them with one inflated QuoteSummaryLeg per non-connection leg, hiding the
 * return section when there is no return trip. It then recomputes the grand total and colours it
 * green when either trip has a promotion. The total is each live-link trip's price plus its fee
 * line items, plus travel insurance only while addTripInsurance is set. After toggling insurance
 * with updateAddTripInsurance, call updateTotalPrice to refresh the total and the insurance row.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.cache.CurrencyManager

import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.booking_native.view.QuoteSummaryLeg
import com.dalratro.dalratro.model.booking.QuoteSummaryModel
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel

import java.math.BigDecimal
import java.util.LinkedHashMap

class QuoteSummary : LinearLayout {

    private val simpleName = QuoteSummary::class.java.simpleName
    /**
     * Memoizes findCachedView results by view id. It is never cleared, so it assumes the child
     * views are not replaced after their first lookup.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Read by calculateTotal to decide both whether insurance is added to the total and whether
     * the insurance row is shown.
     */
    var addTripInsurance: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    fun bind(
        quoteSummary: QuoteSummaryModel?, tripIndex: Int, departureTrip: MultiTripModel,
        rTrip: MultiTripModel?, liveLinkTrips: ArrayList<LinkResponseModel>,
        tripInfo: TripinfoResponseModel?, activity: NativeBookingActivity) {

        // Passed unchanged to every leg view, so each leg knows how many live-link trips the whole
        // booking has.
        val liveLinkTripsCount = liveLinkTrips.size

        //============================================
        // --- depart
        //============================================

        (findCachedView(R.id.departure_legs) as LinearLayout).removeAllViews()
        (findCachedView(R.id.departure_trip_index) as TextView).text = tripIndex.toString()
        (findCachedView(R.id.grand_total_label) as TextView).text =
            String.format(context.getString(R.string.nativebooking_grand_total), tripIndex.toString())


        // draw segments/legs
        // -- initialize
        var qLegs = ArrayList<MultiTripModel>()
        // -- check for single leg or multiLeg
        if (departureTrip.isMultiLegged) {
            // Connection entries are dropped, so numbering counts only real legs: three triplegs
            // with one connection give legs 1 of 2 and 2 of 2.
            departureTrip.triplegs?.let { legs -> qLegs.addAll(legs.filter { !it.isConnection }) }
        } else {
            // A single-leg trip is drawn as its own only leg.
            qLegs.add(departureTrip)
        }

        // -- draw legs
        qLegs.forEachIndexed { index, leg ->
            addLegView(quoteSummary, leg,index+1, qLegs.size, true,
                liveLinkTrips, tripInfo, liveLinkTripsCount, activity
            )
        }

        //============================================
        // --- return
        //============================================
        (findCachedView(R.id.return_legs) as LinearLayout).removeAllViews()
        (findCachedView(R.id.return_trip_index) as TextView).text = tripIndex.toString()
        // The return index label is set even when the section is then hidden.
        if (rTrip != null) {
            (findCachedView(R.id.return_section) as LinearLayout).visibility = View.VISIBLE

            // draw segments/legs
            // -- initialize
            qLegs = ArrayList()
            // -- check for single leg or multiLeg
            if (rTrip.isMultiLegged) {
                rTrip.triplegs?.let { legs -> qLegs.addAll(legs.filter { !it.isConnection }) }
            } else {
                qLegs.add(rTrip)
            }

            // -- draw legs
            qLegs.forEachIndexed { index, leg ->
                addLegView(quoteSummary, leg, index+1, qLegs.size, false,
                    liveLinkTrips, tripInfo, liveLinkTripsCount, activity
                )
            }
        } else {
            (findCachedView(R.id.return_section) as LinearLayout).visibility = View.GONE
        }

        // ============================================
        // --- Total
        // ============================================
        updateTotalPrice(quoteSummary, liveLinkTrips)
        // This runs after the total is written so the colour applies to the freshly set text.
        updatePromotionColor(departureTrip, rTrip)
    }

    /**
     * Inflates one leg view, binds it to the live-link data for that leg's trip, and appends it to
     * the departure or return container. i is the 1-based position and length the number of drawn
     * legs.
     */
    private fun addLegView(q: QuoteSummaryModel?, trip: MultiTripModel, i: Int, length: Int, isDepart: Boolean,
                           liveLinkTrips: ArrayList<LinkResponseModel>,
                           tripInfo: TripinfoResponseModel?, count: Int, activity: NativeBookingActivity) {
        // Inflated with no parent; the view is attached by addView below.
        val leg = View.inflate(context, R.layout.item_quote_summary_leg, null) as QuoteSummaryLeg
        // single requires exactly one live-link entry whose result.op.id equals the leg's trip_id,
        // and throws on zero or several matches.
        val lTrip = liveLinkTrips.single { it.result.op.id == trip.trip_id }

        leg.bindLeg(q, lTrip.result.op.data, i, length, isDepart, tripInfo, count, activity)

        if ( isDepart ){
            (findCachedView(R.id.departure_legs) as LinearLayout).addView(leg)
        } else {
            (findCachedView(R.id.return_legs) as LinearLayout).addView(leg)
        }
    }

    fun updateTotalPrice( q: QuoteSummaryModel?, liveLinkTrips: ArrayList<LinkResponseModel>) {
        (findCachedView(R.id.total_price) as TextView).text = CurrencyManager.formatPrice(context, calculateTotal(q, liveLinkTrips))
    }

    /**
     * Example: one live-link trip priced 100 whose quote trip has fees 5 and 10 gives 115. With
     * insurance on and one insurance item of 20, the result is 135.
     */
    private fun calculateTotal( q: QuoteSummaryModel?, liveLinkTrips: List<LinkResponseModel>): BigDecimal {

        var total = BigDecimal(0.0)
        liveLinkTrips.forEach {
            // A null quote, or a trip the quote does not know, contributes no fees, but the trip
            // price below is still added.
            q?.getTrip(it.result.op.data.trip_id)?.apply {
                this.lineItems.forEach {
                    total = total.add(it.getFeePrice())
                }
            }

            total = total.add(it.result.op.data.multiTripPrice)
        }

        // calculate travel insurance price
        if ( addTripInsurance ){
            var travelInsurancePrice = BigDecimal(0.0)
            q?.travelInsurance?.forEach {
                travelInsurancePrice = travelInsurancePrice.add(it.getInsurancePrice()
)
            }

            (findCachedView(R.id.travel_insurance_price) as TextView).text = CurrencyManager.formatPrice(context, travelInsurancePrice)
            // Besides returning a value, this method toggles the insurance row and divider, so
            // computing the total also updates the layout.
            findCachedView(R.id.travel_insurance_divider)!!.visibility = View.VISIBLE
            (findCachedView(R.id.travel_insurance_row) as RelativeLayout).visibility = View.VISIBLE

            total = total.add(travelInsurancePrice)

        } else {
            (findCachedView(R.id.travel_insurance_price) as TextView).text = CurrencyManager.formatPrice(context, BigDecimal(0.0))
            findCachedView(R.id.travel_insurance_divider)!!.visibility = View.GONE
            (findCachedView(R.id.travel_insurance_row) as RelativeLayout).visibility = View.GONE
        }

        return total
    }

    fun updateAddTripInsurance( value: Boolean ){
        this.addTripInsurance = value
    }

    private fun updatePromotionColor(trip: MultiTripModel, rTrip: MultiTripModel?) {
        if ( trip.hasPromotion() || (rTrip != null && rTrip!!.hasPromotion()) ){
            (findCachedView(R.id.total_price) as TextView).setTextColor(ContextCompat.getColor(context, R.color.w_dalratro_green))
        } else {
            (findCachedView(R.id.total_price) as TextView).setTextColor(ContextCompat.getColor(context, R.color.w_obsidian))
        }
    }

    /**
     * Looks up a child by id once and serves later calls from viewCache. A missing view is not
     * cached, so each call for it searches again and returns null.
     */
    fun findCachedView(id: Int): View? {
        if ( !viewCache.containsKey(id) ) {
            val view = findViewById<View>(id)
            if ( view != null ) {
                viewCache[id] = view
            }

            return view
        } else {
            return viewCache[id]
        }
    }
}
