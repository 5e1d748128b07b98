/*
 * One coordinate pair as double-precision latitude and longitude values.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class LatLngModel(val lat: Double, val lng: Double): Serializable
