/*
 * Holds an event type, a timestamp and a property map, whose values must also be Serializable.
 */
package com.dalratro.dalratro.api.model.events

import java.io.Serializable

data class TixEventsModel(
    val eventType: String,
    val timestamp: Long,
    val properties: HashMap<String, Any>
) : Serializable
