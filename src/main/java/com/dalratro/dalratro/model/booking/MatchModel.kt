/*
 * Serializable record pairing an id with nullable values and notValues lists of any type.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class MatchModel(val id: String,
                      val values: List<Any>?,
                      val notValues: List<Any>?) : Serializable
