/*
 * Station record nesting location, codes, address and timezone models; integer id defaults to 0,
 * separate from string _id.
 */
package com.dalratro.dalratro.model.stations

import java.io.Serializable

data class StationModel(
    val _id: String,
    val loc: LocModel,
    val wcityid: String,
    val wid: String,
    val name: String,
    val codes: List<CodesModel>,
    val address: AddressModel,
    val timezone: TimezoneModel,
    val id: Int = 0
): Serializable
