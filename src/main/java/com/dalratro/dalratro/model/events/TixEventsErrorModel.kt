/*
 * Holds an error's name, numeric code, message and status as one serializable value.
 */
package com.dalratro.dalratro.model.events

import java.io.Serializable

data class TixEventsErrorModel(val name: String,
                               val code: Int,
                               val message: String,
                               val status: Int) : Serializable
