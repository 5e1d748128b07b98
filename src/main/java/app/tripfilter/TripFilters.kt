/*
 * Narrows lists of MultiTripModel trips by carrier, station, exact-match stats, earliest
 * departure, leg count, time of day and vehicle type. Each public filter builds and returns a new
 * ArrayList and does not modify the input, so filters can be chained. Time-of-day checks shift the
 * UTC departure seconds by the trip's hour offset and then read the hour and minute from a UTC
 * Calendar. The result is the local wall-clock time. A multi-legged trip is judged leg by leg, and
 * connection legs are exempt from the test.
 */
package app.tripfilter

import app.cache.CarrierCache
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.StatsModel
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Stateless trip filter implementation class.
 */
object TripFilters {
    /**
     * The afternoon band runs from 11:30 to 18:30, including both ends. With an offset of -5, a
     * departure at 17:00 UTC reads as 12:00, which falls in both the morning and the afternoon
     * bands.
     */
    private fun isAfternoonDeparture(model: MultiTripModel, cal: Calendar): Boolean {
        // The offset is treated as hours and is multiplied by 3600 so it can be added to the UTC
        // seconds.
        val localSeconds = (
            model.getDepart_datetime_utc() +
                model.getDepart_timezone_offset() * 3600
            )

        // The Calendar passed in is set to UTC, so the hour and minute it reads are the
        // already-shifted local clock values.
        val `when` = Date(localSeconds.toLong() * 1000L)
        cal.setTime(`when`)
        val hoursOfDay = cal[Calendar.HOUR_OF_DAY]
        val minutes = cal[Calendar.MINUTE]
        return hoursOfDay == 11 && minutes >= 30 ||
            hoursOfDay == 18 && minutes <= 30 ||
            hoursOfDay >= 12 && hoursOfDay < 18
    }

    /**
     * The evening band runs from 17:30 to the end of the day, so it overlaps the afternoon band
     * from 17:30 to 18:30.
     */
    private fun isEveningDeparture(model: MultiTripModel, cal: Calendar): Boolean {
        val localSeconds = (
            model.getDepart_datetime_utc() +
                model.getDepart_timezone_offset() * 3600
            )

        val `when` = Date(localSeconds.toLong() * 1000L)
        cal.setTime(`when`)
        val hoursOfDay = cal[Calendar.HOUR_OF_DAY]
        val minutes = cal[Calendar.MINUTE]
        return (
            hoursOfDay >= 18 ||
                hoursOfDay == 17 && minutes >= 30
            )
    }

    /**
     * The morning band runs from midnight to 12:30, including 12:30.
     */
    private fun isMorningDeparture(model: MultiTripModel, cal: Calendar): Boolean {
        val localSeconds = (
            model.getDepart_datetime_utc() +
                model.getDepart_timezone_offset() * 3600
            )

        val `when` = Date(localSeconds.toLong() * 1000L)
        cal.setTime(`when`)
        val hoursOfDay = cal[Calendar.HOUR_OF_DAY]
        val minutes = cal[Calendar.MINUTE]
        return (
            hoursOfDay == 12 && minutes <= 30 ||
                hoursOfDay <= 11
            )
    }

    /**
     * If the trip lists its own vehicle types, every one of them must be enabled. Otherwise the
     * trip falls back to the cached carrier's vehicle_type. An uncached carrier or a null type
     * fails the check.
     */
    private fun isVehicleTypeEnabled(model: MultiTripModel, vehicle_types: List<String>): Boolean {
        val carrier = CarrierCache.getCarrier(model.getCarrier())
        val carrier_value = carrier?.vehicle_type

        if (null != model.getVehicle_types() && !model.getVehicle_types().isEmpty()) {
            for (vehicle in model.getVehicle_types()) {
                if (!vehicle_types.contains(vehicle)) {
                    return false
                }
            }
            return true
        } else {
            return null != carrier_value && vehicle_types.contains(carrier_value)
        }
    }

    /**
     * A single-leg trip is checked against its own carrier. A multi-legged trip passes only if
     * every non-connection leg's carrier is enabled. A multi-legged trip with null legs is never
     * added.
     */
    fun filterByCarrier(trips: ArrayList<MultiTripModel>, enabledCarriers: List<String>): ArrayList<MultiTripModel> {
        val passedTrips: ArrayList<MultiTripModel> = ArrayList()

        for (trip in trips) {
            if (trip.isMultiLegged) {
                if (null != trip.getTriplegs()) {
                    var allTripLegsPass = true
                    for (leg in trip.getTriplegs()) {
                        var legPasses = leg.isConnection() || enabledCarriers.contains(leg.getCarrier())
                        allTripLegsPass = allTripLegsPass && legPasses
                    }
                    if (allTripLegsPass) passedTrips.add(trip)
                }
            } else if (enabledCarriers.contains(trip.getCarrier())) {
                passedTrips.add(trip)
            }
        }
        return passedTrips
    }

    fun filterByStations(
        trips: ArrayList<MultiTripModel>,
        enabledDepartStations: ArrayList<String>,
        enabledReturnStations: ArrayList<String>
    ): ArrayList<MultiTripModel> {
        val newTripList: ArrayList<MultiTripModel> = ArrayList()

        // Only the first element of each station pair is compared. The cast throws if that element
        // is not a String.
        for (trip in trips) {
            // Departure station
            val departureStation = trip.getDepartureStation().first as String

            // Return station
            val returnStation = trip.getArrivalStation().first as String

            if (
                enabledDepartStations.contains(departureStation) &&
                enabledReturnStations.contains(returnStation)
            ) {
                newTripList.add(trip)
            }
        }
        return newTripList
    }

    fun filterByExactMatch(
        trips: ArrayList<MultiTripModel>?,
        metaTripsStats: HashMap<String, StatsModel>
    ): ArrayList<MultiTripModel> {
        // A null list gives an empty result. A trip with no stats entry, or with a non-exact
        // entry, is excluded.
        if (null == trips) return ArrayList()
        return ArrayList(
            trips.filter { trip ->
                val metaStat = metaTripsStats[trip.getTrip_id()]
                metaStat?.isExactMatch ?: false
            }
        )
    }

    fun filterDepartingAfter(
        trips: ArrayList<MultiTripModel>?,
        timestamp: Long
    ): ArrayList<MultiTripModel> {
        if (null == trips) return ArrayList()

        // Departure seconds are scaled to milliseconds to match the timestamp. A trip departing
        // exactly at the timestamp is kept: 1000 s becomes 1,000,000 ms, which is not less than a
        // timestamp of 1,000,000.
        return ArrayList(
            trips.filter { trip ->
                !(trip.getDepart_datetime_utc() * 1000 < timestamp)
            }
        )
    }

    fun filterSingleLeg(trips: ArrayList<MultiTripModel>?): ArrayList<MultiTripModel> {
        if (null == trips) return ArrayList()
        return ArrayList(
            trips.filter { trip ->
                !trip.isMultiLegged
            }
        )
    }

    fun filterByTimeOfDay(
        trips: ArrayList<MultiTripModel>,
        morning: Boolean,
        afternoon: Boolean,
        evening: Boolean
    ): ArrayList<MultiTripModel> {
        // When all three flags are equal, a copy of the list is returned. This means all-false
        // keeps every trip.
        if (morning == afternoon && afternoon == evening) {
            // All or none enabled: nothing to filter
            return ArrayList(trips)
        }
        // One Calendar is reused for every predicate call. Each predicate sets the time before
        // reading the fields, so no stale value carries over.
        val cal = Calendar.getInstance()
        cal.setTimeZone(TimeZone.getTimeZone("UTC"))
        val passedTrips: ArrayList<MultiTripModel> = ArrayList()

        for (trip in trips) {
            var passes = false
            // A trip in an overlapping band passes if any enabled band matches it.
            passes = passes || morning && isMorningDeparture(trip, cal)
            passes = passes || afternoon && isAfternoonDeparture(trip, cal)
            passes = passes || evening && isEveningDeparture(trip, cal)
            if (passes) passedTrips.add(trip)
        }
        return passedTrips
    }

    fun filterByVehicleType(
        trips: ArrayList<MultiTripModel>,
        vehicleTypeEnabled: ArrayList<Boolean>,
        vehicleTypes: ArrayList<String>
    ): ArrayList<MultiTripModel> {
        val currentVehicleTypes: ArrayList<String> = ArrayList()

        // The two lists are matched by index. vehicleTypes must be at least as long as
        // vehicleTypeEnabled, or the lookup throws.
        for (i in 0 until vehicleTypeEnabled.size) {
            if (vehicleTypeEnabled[i]) currentVehicleTypes.add(vehicleTypes[i])
        }

        val newTripList: ArrayList<MultiTripModel> = ArrayList()

        for (trip in trips) {
            if (trip.isMultiLegged) {
                var passes = true

                // A multi-legged trip with null legs is dropped.
                for (leg in trip.getTriplegs() ?: continue) {
                    // Connection legs skip the vehicle check. One failing leg keeps passes false
                    // for the rest of the loop.
                    passes = passes && (leg.isConnection() || isVehicleTypeEnabled(leg, currentVehicleTypes))
                }
                if (passes) {
                    newTripList.add(trip)
                }
            } else {
                if (isVehicleTypeEnabled(trip, currentVehicleTypes)) {
                    newTripList.add(trip)
                }
            }
        }
        return newTripList
    }

    /**
     * Because the bands overlap, one trip can be counted twice: a 12:00 departure adds to both the
     * morning and the afternoon counts. The three counts can therefore sum to more than the list
     * size.
     */
    fun countTripsByTimeOfDay(tripList: ArrayList<MultiTripModel>): Triple<Int, Int, Int> {
        var morningTripCount = 0
        var afternoonTripCount = 0
        var eveningTripCount = 0
        val cal = Calendar.getInstance()
        cal.setTimeZone(TimeZone.getTimeZone("UTC"))

        for (trip in tripList) {
            if (isMorningDeparture(trip, cal)) {
                morningTripCount++
            }
            if (isAfternoonDeparture(trip, cal)) {
                afternoonTripCount++
            }
            if (isEveningDeparture(trip, cal)) {
                eveningTripCount++
            }
        }
        // The Triple holds the counts in the order morning, afternoon, evening.
        return Triple(morningTripCount, afternoonTripCount, eveningTripCount)
    }
}
