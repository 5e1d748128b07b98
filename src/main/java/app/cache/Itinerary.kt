/*
 * A process-wide singleton holding at most one ItineraryData, replaced whole by setLiveLinkTrips
 * and read as nullable through getData or non-null through data.
 */
package app.cache

import com.dalratro.dalratro.model.live.LinkResponseModel

/**
 * Holds the live-link responses of the itinerary being booked, one per trip. The trip summary
 * fills it before booking (booking browser or native form); the booking browser's pages and
 * BookingScripts read it to load the carrier pages and to save the confirmed trips.
 */
class Itinerary private constructor() {

    /**
     * Null until the first setLiveLinkTrips; nothing here clears it, so an itinerary stays until
     * the next one replaces it.
     */
    private var itineraryData: ItineraryData? = null

    /** The itinerary being booked, or null when none was set. */
    fun getData(): ItineraryData? = itineraryData

    /** The itinerary being booked; an empty one when none was set. */
    fun data(): ItineraryData = itineraryData ?: ItineraryData(ArrayList())

    /** Replaces the itinerary with these live-link responses, in booking order. */
    fun setLiveLinkTrips(trips: List<LinkResponseModel>) {
        // Copying means later changes to the caller's list leave the stored itinerary alone.
        itineraryData = ItineraryData(ArrayList(trips))
    }

    companion object {
        private val INSTANCE = Itinerary()

        @JvmStatic
        fun getInstance(): Itinerary = INSTANCE

        @JvmStatic
        fun instance(): Itinerary = INSTANCE
    }
}
