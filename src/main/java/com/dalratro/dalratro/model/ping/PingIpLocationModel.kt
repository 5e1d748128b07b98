/*
 * Serializable location record: region name strings, a LocModel position, a Long accuracy in
 * kilometres, two Boolean flags and a public IP string; every field is non-null.
 */
package com.dalratro.dalratro.model.ping

import com.dalratro.dalratro.model.stations.LocModel

import java.io.Serializable

data class PingIpLocationModel(
    val inEuropeanUnion: Boolean,
    val continent: String,
    val country: String,
    val state: String,
    val city: String,
    val postalCode: String,
    val loc: LocModel,
    val accuracyKm: Long,
    val inServiceArea: Boolean,
    val publicIp: String
) : Serializable
