/*
 * Applies a loaded search response to the activity. It forwards stats and scores, appends the
 * result trips, refreshes the adapter and the filter summaries, records the unfiltered list and
 * merges the stats. The invoke argument is ignored in favour of the constructor's activity. A null
 * model or result skips the trip steps but still hides the loading animation.
 */
package com.dalratro.dalratro.quaridex.ui

import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.dalratro.dalratro.model.psearch.PSearchResponseModel
import com.dalratro.dalratro.quaridex.view.FiltersSortingScrollView
import app.epoxy.models.ViewIds

internal class ResultsLoadedHandler(private val activity: QuariDexActivity, private val model: PSearchResponseModel?) :
        (QuariDexActivity) -> Unit {
    override fun invoke(it: QuariDexActivity) {
        activity.forwardTripStats(model?.meta?.trips?.stats)
        activity.forwardTripRanks(model?.meta?.trips?.scores)
        // New trips are appended to the existing list, not swapped in, and the adapter is notified
        // once after all are added.
        model?.result?.let { n ->
            n.forEach { m -> activity.forwardGetTrips().add(m) }
            activity.forwardGetTripAdapter().apply {
                setExactMatchFlags(
                         activity.forwardIsOriginDetailsAvailable(),
                         activity.forwardIsDestinationDetailsAvailable())
                notifyDataSetChanged()
            }
            activity.findViewById<FiltersSortingScrollView>(ViewIds.filtersSortingScrollView)
                    ?.updateSummaries(activity.forwardGetTrips())
            // Taken after the new trips are appended, so the unfiltered list includes them.
            activity.forwardSetUnfilteredTrips(activity.forwardGetTrips())
        }
        model?.meta?.trips?.stats?.let { m -> activity.forwardGetTripStats().putAll(m) }

        // The !! throws if this view is not in the layout.
        activity.findViewById<LottieAnimationView>(ViewIds.loadingAnimationView)!!.visibility = View.GONE
    }
}
