/*
 * Serializable data class holding one ticket's type, creation time, status, URL and delivery
 * instructions.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

data class TicketModel (
    val type : String,
    val createdAt : String,
    val status: String,
    val url : String,
    val deliveryInstructions: DeliveryInstructions
) : Serializable
