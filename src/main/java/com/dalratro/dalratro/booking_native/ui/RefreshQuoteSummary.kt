/*
 * A UI-thread step that rebinds the quote summary section from the activity's current booking
 * state and refreshes the price summary. It then focuses and scrolls the main scroll view and
 * finally hides the overlay.
 */
package com.dalratro.dalratro.booking_native.ui

import android.widget.ScrollView
import com.dalratro.dalratro.booking_native.ui.sections.QuoteSummary
import com.dalratro.dalratro.R


internal class RefreshQuoteSummary(
    private val activity: NativeBookingActivity
) : (NativeBookingActivity) -> Unit {
    override operator fun invoke(it: NativeBookingActivity) {
        val summary =
            activity.findCachedView(R.id.quoteSummary) as QuoteSummary

        summary.bind(
            activity.quoteSummary, activity.passengers,
            activity.departureTrip, activity.returnTrip,
            activity.liveLinkTrips, activity.tripinfo, activity
        )
        activity.refreshPriceSummary()
        (activity.findCachedView(R.id.mainScrollView) as ScrollView).requestFocus()
        (activity.findCachedView(R.id.mainScrollView) as ScrollView).smoothScrollTo(0, (activity.findCachedView(R.id.mainScrollView) as ScrollView).top)
        // The overlay is hidden only after the summary and scroll position have been updated.
        activity.hideOverlay()
    }
}
