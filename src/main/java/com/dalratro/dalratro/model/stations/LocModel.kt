/*
 * Coordinate pair stored longitude first, so positional construction takes lng before lat.
 */
package com.dalratro.dalratro.model.stations

import java.io.Serializable

data class LocModel(
    val lng: Double,
    val lat: Double
): Serializable
