/*
 * Runs on the trip summary screen to copy a fetched trip-info response onto each requested trip
 * id, and skips everything when the response is null.
 */
package com.dalratro.dalratro.tripsummary.ui

import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel

internal class ApplyTripInfoAction(private val tripInfo: TripinfoResponseModel?, private val tripIds: ArrayList<String>, private val activity: TripSummaryActivity) : Function1<TripSummaryActivity, Unit>  {
    fun TripSummaryActivity.applyTripInfo() {
        val tripInfoResponse = tripInfo

        if (tripInfoResponse != null) {
            for(tripId in tripIds) {
                // Calls the activity captured at construction, not the receiver, and applies the
                // same response once per id, so a duplicate id is applied twice.
                activity.applyTripInfoTo(tripInfoResponse, tripId)
            }
        }
    }

    override fun invoke(p1: TripSummaryActivity) {
        return p1.applyTripInfo()
    }
}
