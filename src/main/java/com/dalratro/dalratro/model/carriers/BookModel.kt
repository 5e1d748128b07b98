/*
 * Serializable booking settings for a carrier: fee, instructions, method, reservation flag, seat
 * limit and URL.
 */
package com.dalratro.dalratro.model.carriers

import java.io.Serializable

data class BookModel(
    val booking_fee: Double,
    val instructions: List<String>,
    val method: String,
    val reservations: Boolean,
    val seats_max: Int,
    val url: String
) : Serializable
