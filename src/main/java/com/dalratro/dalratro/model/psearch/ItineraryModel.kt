/*
 * Holds one itinerary part as an immutable Serializable value; the departure, arrival and
 * stop-location groups each carry id, name, timezone, city, state and country, alongside carrier
 * and vehicle details.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

/**
 * Only part_type, part_id and both datetimes are non-null, so a part lacking them cannot be built;
 * every other field may be null.
 */
data class ItineraryModel(
    val part_type: String,
    val travel_type: String?,
    val part_id: String,
    val depart_id: String?,
    val depart_name: String?,
    val depart_datetime: Double,
    val depart_timezone: String?,
    val depart_cityname: String?,
    val depart_state: String?,
    val depart_country: String?,
    val arrive_id: String?,
    val arrive_name: String?,
    val arrive_datetime: Double,
    val arrive_timezone: String?,
    val arrive_cityname: String?,
    val arrive_state: String?,
    val arrive_country: String?,
    val carrier_id: String?,
    val operator_name: String?,
    val vehicle_type: String?,
    val route_number: String?,
    val stop_type: String?,
    val location_id: String?,
    val location_name: String?,
    val location_timezone: String?,
    val location_cityname: String?,
    val location_state: String?,
    val location_country: String?,
    val station_notes: String?
): Serializable
