/*
 * Holds one booked trip's data as a Serializable record and derives numbers from it: timezone
 * offsets as fractional hours, trip length in hours, and whether route details can be shown. The
 * offset getters parse the stored offset strings through convertTimezoneOffset, and
 * hasRouteDetails reads the carrier's itinerary flag from CarrierCache by carrierId.
 */
package com.dalratro.dalratro.model.tix.trips

import app.cache.CarrierCache
import java.io.Serializable
import java.util.TimeZone
import java.util.concurrent.TimeUnit

data class TripsModel(
  val tripId: String,
  val features: ArrayList<String>,
  val carrierId: String,
  val carrierName: String,
  val totalCharge: TotalChargeModel,
  val vehicleTypes: List<String>?,
  val arriveStation: StationModel,
  val departStation: StationModel,
  val arriveDateTime: String,
  val arriveTimezone: String,
  val dateTimeBooked: String,
  val departDateTime: String,
  val departTimezone: String,
  val arriveDateTimeUTC: Long,
  val dateTimeBookedUTC: Long,
  val departDateTimeUTC: Long,
  val durationInMinutes: Long,
  val arriveTimezoneOffset: String,
  val departTimezoneOffset: String
) : Serializable {

  // Parses an "hours:minutes" offset into fractional hours
  private fun convertTimezoneOffset(tzo: String?): Double {
    // Parses "hours:minutes" as hours plus minutes/60 with the hours' sign, so "05:30" gives 5.5
    // and "-03:30" gives -3.5; an empty string splits to no parts and yields 0.0.
    return (tzo)?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }
        ?.toTypedArray()
        ?.let {
          // A non-empty string without a colon has one part, so it[1] throws, and a non-numeric
          // part throws NumberFormatException. The sign test reads the text, so "-00:30" gives
          // -0.5.
          when (it.size) {
            0 -> 0.0
            else -> it[0].toDouble() + (if (it[0].startsWith("-")) -1 else 1) * (it[1].toDouble() / 60)
          }
        }
        ?: 0.0
  }

  private fun getTimezoneOffsetFromTZ(tz: String?, utc: Long): Double {
    return tz?.let { timezone ->
      TimeZone.getTimeZone(timezone)?.let {
        // getOffset takes epoch milliseconds and includes daylight saving in effect at that
        // instant.
        val offsetMs = it.getOffset(utc)
        // Whole hours plus leftover minutes over 60: 19800000 ms gives 5 h and 330 - 300 = 30 min,
        // so 5.5; -12600000 ms gives -3 h and -30 min, so -3.5.
        return TimeUnit.MILLISECONDS.toHours(offsetMs.toLong())
            .let { hours ->
              hours +
              (TimeUnit.MILLISECONDS.toMinutes(offsetMs.toLong()) - (60 * hours)) / 60.0
            }
      } ?: 0.0
    } ?: 0.0
  }

  private fun supportsItineraryInfo(): Boolean {
    // False when the carrier is not cached or either nested value is null.
    return CarrierCache.getCarrier(carrierId)?.supplementalinfo?.itineraryinfo ?: false
  }

  val arriveTimezoneOffsetDouble: Double
    get() = (arriveTimezoneOffset
        ?.let { convertTimezoneOffset(it) }
        ?: arriveTimezone
            ?.let { getTimezoneOffsetFromTZ(it, arriveDateTimeUTC) }
            ?: 0.0)

  val departTimezoneOffsetDouble: Double
    get() = (departTimezoneOffset
        ?.let { convertTimezoneOffset(it) }
        ?: departTimezone
            ?.let { getTimezoneOffsetFromTZ(it, departDateTimeUTC) }
            ?: 0.0)

  val durationInHours: Double
    get() = (arriveDateTimeUTC - departDateTimeUTC).toDouble() / 3600f

  fun hasRouteDetails(): Boolean = supportsItineraryInfo()
}
