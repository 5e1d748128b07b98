/*
 * Wraps one list of live-link responses, exposing it under three read-only aliases and a lookup by
 * trip id that TripLinkHelper performs.
 */
package app.cache

import app.garvodex.TripLinkHelper
import com.dalratro.dalratro.model.live.LinkResponseModel

/**
 * The live-link responses of one itinerary, in booking order (departure legs, then return legs).
 * The booking browser shows one page per entry; a page's index is its position here.
 */
class ItineraryData(private val trips: ArrayList<LinkResponseModel>) {

    /**
     * Typed as List, but the object handed out is the backing ArrayList itself.
     */
    fun getTrips(): List<LinkResponseModel> = trips

    fun getLiveLinkTrips(): List<LinkResponseModel> = trips

    fun links(): List<LinkResponseModel> = trips

    /** The response whose trip has this id, or null. */
    fun linkResponse(tripId: String): LinkResponseModel? = TripLinkHelper.getLinkResponse(tripId, trips)
}
