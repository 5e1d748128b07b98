package com.dalratro.dalratro.api.model.events

import com.google.gson.JsonObject
import java.io.Serializable

/**
 * data is nullable, so an event may carry no data at all.
 */
data class WapiEventsModel (
    var event: String,
    var event_timestamp: Long,
    var data: JsonObject?

): Serializable
