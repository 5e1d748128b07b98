/*
 * Holds the location snapshot that is attached to event bodies. It can be built from a ping IP
 * lookup result that may be null.
 */
package com.dalratro.dalratro.api.model.events

import com.dalratro.dalratro.model.ping.PingIpLocationModel
import com.dalratro.dalratro.model.stations.LocModel
import java.io.Serializable

data class LocationModel(
    val publicIp: String,
    val city: String,
    val state: String,
    val country: String,
    val postalCode: String,
    val loc: LocModel
) : Serializable {
    /**
     * A null model, or any null field in it, becomes an empty string, and a missing loc becomes
     * LocModel(0.0, 0.0), so no property is ever null.
     */
    constructor(model: PingIpLocationModel?) : this(
        model?.publicIp       ?: "",
        model?.city           ?: "",
        model?.state          ?: "",
        model?.country        ?: "",
        model?.postalCode     ?: "",
        model?.loc            ?: LocModel(0.0, 0.0)
    )
}
