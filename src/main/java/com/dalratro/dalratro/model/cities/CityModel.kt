/*
 * Describes one city with seven non-null string fields, including its id, wcityid and timezone.
 */
package com.dalratro.dalratro.model.cities

import java.io.Serializable

data class CityModel (
    val _id: String,
    val city: String,
    val country: String,
    val county: String,
    val state: String,
    val wcityid: String,
    val timezone: String
) : Serializable
