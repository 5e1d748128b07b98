/*
 * A serializable record of the shortest duration and the lowest-price entry, each with its
 * date-time, trip id and time-zone offset, plus a USD range.
 */
package com.dalratro.dalratro.model.aggregate

import java.io.Serializable

data class MinDetailModel(
    val min_duration: Double,
    val min_duration_datetime: String,
    val min_duration_trip_id: String,
    val min_duration_tz_offset: Double,
    val min_price_datetime: String,
    val min_price_trip_id: String,
    val min_price_tz_offset: Double,
    val USD: UsdCurrenyModel
) : Serializable
