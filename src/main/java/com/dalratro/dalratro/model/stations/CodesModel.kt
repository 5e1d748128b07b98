/*
 * Name and value string pair, kept in StationModel's codes list.
 */
package com.dalratro.dalratro.model.stations

import java.io.Serializable

data class CodesModel(
    val name: String,
    val value: String
): Serializable
