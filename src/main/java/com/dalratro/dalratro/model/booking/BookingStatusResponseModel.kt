/*
 * Serializable booking status reply pairing a nullable status result with a mutable order id.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class BookingStatusResponseModel(
    val result: StatusResultModel?,
    var orderId: String
): Serializable
