/*
 * Serializable quote summary of trips plus a nullable list of travel insurance entries.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class QuoteSummaryModel(val trips: List<TripsItemModel>, val travelInsurance: List<TravelInsuranceModel>?) : Serializable {
    /**
     * Scans trips in order and returns the first with an equal id, or null.
     */
    fun getTrip(tripId: String): TripsItemModel? {
        trips.forEach {
            if (tripId == it.id)
                return it
        }
        return null
    }
}
