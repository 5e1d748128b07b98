/*
 * Runs on the UI thread after prices are fetched and returns at once if the activity is no longer
 * active. It adds each trip id to the summary and shows the total price text. It then compares the
 * current price with the stored total divided by seats to set the status to price up, down or
 * confirmed. Finally it clears the progress and refreshes the options menu.
 */
package com.dalratro.dalratro.tripsummary.ui

import android.widget.TextView
import app.epoxy.models.ViewIds
import java.math.BigDecimal
import java.math.RoundingMode

internal class PriceComparisonUpdate(private val activity: TripSummaryActivity, private val tripIds: ArrayList<String>) : Function1<TripSummaryActivity, Unit>  {
    fun TripSummaryActivity.updateTripPrices() {
        if (!activity.isActive()) {
            return
        }

        val linkResponses = activity.linkResponses
        for (itinerary in tripIds) {
            activity.addTripToSummary(itinerary)
        }

        val confirmationCodeSection = activity.findCachedViewById(ViewIds.totalPrice) as TextView
        confirmationCodeSection.setText(activity.getTotalPriceText())

        val updatedCost = activity.getCurrentPrice()
        // The division keeps the total's scale and rounds half-even; for example, 25.01 for 2
        // seats gives 12.505, which rounds to 12.50.
        val previousCost = activity.getTotalPrice().divide(BigDecimal(activity.seats), RoundingMode.HALF_EVEN)

        // compareTo ignores scale, so 12.5 and 12.50 count as equal; only a rise stores the
        // responses as price-up results.
        if (updatedCost.compareTo(previousCost) > 0) {
            activity.storePriceUpResults(activity.linkResponses)
            activity.setStatus(TripSummaryActivity.PriceStatus.TicketPriceUp)
        } else if (updatedCost.compareTo(previousCost) < 0) {
            activity.setStatus(TripSummaryActivity.PriceStatus.TicketPriceDown)
        } else {
        // no change in price - transition status to 'confirmed'
            activity.setStatus(TripSummaryActivity.PriceStatus.TicketConfirmed)
        }

        activity.setLoadingProgress(0)
        activity.delegate.invalidateOptionsMenu()

    }

    override fun invoke(p1: TripSummaryActivity) {
        return p1.updateTripPrices()
    }
}
