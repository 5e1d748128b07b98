/*
 * Serializable station record with coordinates, a name, an optional address and a maps link
 * string; only the address may be null.
 */
package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.stations.AddressModel
import com.dalratro.dalratro.model.stations.LocModel
import java.io.Serializable

data class StationModel(
    val loc: LocModel,
    val name: String,
    val address: AddressModel?,
    val mapsLink: String) : Serializable
