/*
 * Holds one stored trip as mutable fields, each defaulting to an empty string or zero. Read-only
 * properties return the same values under other names without storing copies. Because Trip is
 * Serializable, a whole trip can be passed between components as one object.
 */
package trips

import java.io.Serializable

/**
 * A trip saved in the legacy local database (db.TripDatabase): one row of the "trips" table.
 *
 * The booking code writes the depart/arrive names (departCity, departTime, departOffset, ...);
 * the My Trips screens read the same data as departureCity, departureTime, arrivalTime and
 * utcOffset (the depart offset), and the calendar helper reads the station ids as
 * departStationId/arriveStationId. Times are epoch seconds, offsets hours from UTC.
 */
class Trip : Serializable {
    /** Row id in the database; -1 until the trip is stored. */
    var id: Long = -1

    var departCity: String = ""
    var departTime: Long = 0
    var departOffset: Double = 0.0
    var departName: String = ""
    var departId: String = ""
    var arriveCity: String = ""
    var arriveTime: Long = 0
    var arriveOffset: Double = 0.0
    var arriveName: String = ""
    var arriveId: String = ""
    var carrier: String = ""
    var price: Double = 0.0
    var seats: Int = 0
    var transfers: Int = 0
    var duration: Double = 0.0
    var confirmationNumber: String = ""
    var timestamp: Double = 0.0
    /**
     * The booking flows set this to a ticket-delivery code; the tests expect 1 for print-at-home,
     * 2 for an e-ticket with a ticket number, 3 for will-call and 0 otherwise.
     */
    var tripSource: Int = 0

    val departureCity: String
        get() = departCity

    val arrivalCity: String
        get() = arriveCity

    /**
     * Epoch seconds widened to Double; values of this size are exact in a Double.
     */
    val departureTime: Double
        get() = departTime.toDouble()

    val arrivalTime: Double
        get() = arriveTime.toDouble()

    /** The departure's offset from UTC, in hours. */
    val utcOffset: Double
        get() = departOffset

    val departStationId: String
        get() = departId

    val arriveStationId: String
        get() = arriveId

    /**
     * The row id as text. The Room booking record written with the same booking gets the same
     * id (both tables count up one row per booking), so it is the key for that record.
     */
    val tripId: String
        get() = id.toString()

    companion object {
        // Fixed, so serialized trips stay readable as long as the fields remain compatible.
        private const val serialVersionUID = 1L
    }
}
