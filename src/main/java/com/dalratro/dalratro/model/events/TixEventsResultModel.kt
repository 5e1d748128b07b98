/*
 * Carries a single success flag as a serializable result value.
 */
package com.dalratro.dalratro.model.events

import java.io.Serializable

data class TixEventsResultModel(val success: Boolean) : Serializable
