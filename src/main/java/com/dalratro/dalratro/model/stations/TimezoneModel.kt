/*
 * Holds local and UTC timezone values as two plain strings.
 */
package com.dalratro.dalratro.model.stations

import java.io.Serializable

data class TimezoneModel(
    val local: String,
    val utc: String
): Serializable
