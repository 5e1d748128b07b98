/*
 * Tests the trip filters on MultiTripModel lists built by the trip helper, which turns a map into
 * JSON and back so Gson fills the model exactly as from a server reply. Departure times sit on one
 * fixed UTC midnight in UTC-5. Each filter takes a list and returns a list, so the tests can also
 * feed one filter's output into the next, as the filter screens do.
 */
package com.dalratro.dalratro.results

import app.tripfilter.TripFilters
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.StatsModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of TripFilters that the filter screens chain together. */
@RunWith(RobolectricTestRunner::class)
class TripFiltersTest {
    private val gson = Gson()
    /**
     * Rounds down to a multiple of 86_400 by dropping the remainder of 21_600 seconds, which gives
     * 2_065_478_400.
     */
    private val day = 2_065_500_000L - 2_065_500_000L % 86_400  // a UTC midnight

    /** A trip leaving at the given local time in UTC-5, as the server sends it. */
    private fun trip(id: String, hour: Int, minute: Int = 0, carrier: String = "bluecoach", vehicle: String = "bus",
                     from: String = "NYA", to: String = "BOS", legs: List<MultiTripModel>? = null, connection: Boolean = false) =
        gson.fromJson(gson.toJson(mapOf("trip_id" to id, "carrier" to carrier, "depart_id" to from, "arrive_id" to to,
            "depart_datetime_utc" to day + (hour + 5) * 3600 + minute * 60, "depart_timezone_offset" to -5.0,
            "vehicle_types" to listOf(vehicle), "isMultiLegged" to (legs != null), "isConnection" to connection,
            "triplegs" to legs)), MultiTripModel::class.java)

    private fun ids(trips: List<MultiTripModel>) = trips.map { it.trip_id }

    @Test
    fun timeOfDayWindowsOverlapAndAllOrNoneSelectedFiltersNothing() {
        val trips = arrayListOf(trip("7:00", 7), trip("12:00", 12), trip("12:45", 12, 45), trip("17:45", 17, 45),
            trip("18:30", 18, 30), trip("23:00", 23))
        // 2 + 4 + 3 = 9 counts for 6 trips, so some trips fall in two windows: 12:00 is counted as
        // morning and 17:45 as evening, yet the afternoon still counts 4.
        assertEquals(Triple(2, 4, 3), TripFilters.countTripsByTimeOfDay(trips))
        assertEquals(listOf("7:00", "12:00"), ids(TripFilters.filterByTimeOfDay(trips, true, false, false)))
        assertEquals(listOf("17:45", "18:30", "23:00"), ids(TripFilters.filterByTimeOfDay(trips, false, false, true)))
        // No window selected and all windows selected both return all 6 trips.
        assertEquals(6, TripFilters.filterByTimeOfDay(trips, false, false, false).size)
        assertEquals(6, TripFilters.filterByTimeOfDay(trips, true, true, true).size)
    }

    @Test
    fun modeCarrierStationMatchAndDirectFiltersCombine() {
        // An empty carrier and vehicle mark the middle leg, which the carrier rule skips.
        val connection = trip("x", 11, connection = true, carrier = "", vehicle = "")
        // The outer trip's own carrier, MIX, matches no filter, and its own vehicle type is the
        // default bus.
        val busThenTrain = trip("bus+train", 9, carrier = "MIX", from = "NYA", to = "WAS", legs = listOf(
            trip("bus-leg", 9), connection, trip("train-leg", 12, carrier = "northrail", vehicle = "train", from = "PHL", to = "WAS")))
        val trips = arrayListOf(trip("bus", 8), trip("train", 10, carrier = "northrail", vehicle = "train", from = "NYP"), busThenTrain)

        // The flags match the names by index, so (true, false) means buses only. bus+train is
        // dropped even though its own vehicle type is bus, so its train leg must count.
        assertEquals(listOf("bus"), ids(TripFilters.filterByVehicleType(trips, arrayListOf(true, false), arrayListOf("bus", "train"))))
        assertEquals(3, TripFilters.filterByVehicleType(trips, arrayListOf(true, true), arrayListOf("bus", "train")).size)
        // A transfer trip needs every leg's carrier; connection legs do not count.
        assertEquals(listOf("bus"), ids(TripFilters.filterByCarrier(trips, listOf("bluecoach"))))
        // With both leg carriers listed, bus+train passes even though its own carrier is MIX.
        assertEquals(3, TripFilters.filterByCarrier(trips, listOf("bluecoach", "northrail")).size)
        // Stations are matched by id at both ends.
        assertEquals(listOf("train"), ids(TripFilters.filterByStations(trips, arrayListOf("NYP"), arrayListOf("BOS", "WAS"))))
        // Trips without stats are no exact match; direct-only drops transfer trips.
        val stats = hashMapOf("bus" to gson.fromJson("{exactOriginMatch:true,exactDestMatch:true}", StatsModel::class.java),
            "train" to gson.fromJson("{exactOriginMatch:false,exactDestMatch:true}", StatsModel::class.java))
        // The map is keyed by trip_id. The train fails on exactOriginMatch, and bus+train has no
        // entry at all.
        assertEquals(listOf("bus"), ids(TripFilters.filterByExactMatch(trips, stats)))
        assertEquals(listOf("bus", "train"), ids(TripFilters.filterSingleLeg(trips)))
        // Chained as the filter screen does: trains only, direct only, from Penn Station.
        val chained = TripFilters.filterSingleLeg(TripFilters.filterByVehicleType(trips, arrayListOf(false, true), arrayListOf("bus", "train")))
        // filterSingleLeg drops bus+train whatever the vehicle step kept. The station step then
        // keeps only the train, the one trip leaving from NYP.
        assertEquals(listOf("train"), ids(TripFilters.filterByStations(chained, arrayListOf("NYP"), arrayListOf("BOS"))))
    }

    @Test
    fun expiredTripCutKeepsTripsLeavingAtOrAfterTheCutoff() {
        val trips = arrayListOf(trip("early", 8), trip("on time", 9), trip("late", 10))
        // The cutoff is in milliseconds while trip times are in seconds. 14 UTC hours past
        // midnight is 9:00 in UTC-5.
        val cutoff = (day + 14 * 3600) * 1000  // 9:00 in UTC-5, in milliseconds
        // "on time" leaves exactly at the cutoff and is kept, so the comparison includes equality.
        assertEquals(listOf("on time", "late"), ids(TripFilters.filterDepartingAfter(trips, cutoff)))
        // A null list gives an empty list, not an exception.
        assertEquals(0, TripFilters.filterDepartingAfter(null, cutoff).size)
    }
}
