/*
 * Immutable record of six strings for one trip; equality compares all six fields.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class TripDetailsModel(
    val carrier: String,
    val location: String,
    val departs: String,
    val arrives: String,
    val layover: String,
    val vehicle_type: String
): Serializable
