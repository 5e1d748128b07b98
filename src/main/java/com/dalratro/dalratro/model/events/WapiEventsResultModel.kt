/*
 * Wraps a single message string as a serializable result value.
 */
package com.dalratro.dalratro.model.events

import java.io.Serializable

data class WapiEventsResultModel(val message: String) : Serializable
