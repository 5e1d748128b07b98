/*
 * Runs on the UI thread after a search returns. It forwards stats, scores, trips and error to the
 * activity, even when they are null. It then lowers the pending-load count by one, logs the
 * retrieval under a label built from the search flags, and refreshes the loading state last so
 * that it sees the lowered count.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.PSearchResponseModel

internal class SearchCompleteHandler(
        private val activity: QuariDexActivity,
        private val result: PSearchResponseModel?,
        private val directOnly: Boolean,
        private val includeNearby: Boolean,
        private val exactMatch: Boolean) :
        (QuariDexActivity) -> Unit {
    override fun invoke(it: QuariDexActivity) {
        activity.forwardTripStats(result?.meta?.trips?.stats)
        activity.forwardTripRanks(result?.meta?.trips?.scores)
        activity.forwardAddTrips(result?.result)
        activity.forwardSetErrorModel(result?.error)
        // Lowered once per completed search, whether or not a response arrived.
        activity.loadingCount = activity.loadingCount - 1
        activity.forwardLogRetrieve(
                activity.forwardSearchTypeLabel(
                        directOnly,
                        includeNearby,
                        exactMatch),
                result?.result?.size ?: 0)
        activity.forwardUpdateLoadingState()
    }
}
