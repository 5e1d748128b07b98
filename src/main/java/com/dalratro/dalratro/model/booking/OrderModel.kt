/*
 * Serializable order record: id, trip id, travelers list and callout strings.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class OrderModel(val id: String, val tripId: String, val travelers: List<TravelersModel>, val callouts: List<String>) : Serializable
