/*
 * Holds an op entry with id, message and error strings, plus a MultiTripModel in data that can be
 * replaced.
 */
package com.dalratro.dalratro.model.live

import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.io.Serializable

data class OpModel(val id: String,
                   val op: String,
                   var data: MultiTripModel,
                   val message: String,
                   val error: String) : Serializable
