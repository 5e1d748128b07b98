/*
 * Holds a confirmation result and a mutable raw string, and looks up one order by its trip id.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class BookingConfirmationResponseModel(
    val result: ConfirmationResultModel,
    var raw: String
): Serializable {
    /**
     * single throws if no order or more than one order has this tripId.
     */
    fun getOrderByTripId(tripId: String): OrderModel {
        return result.orders.single { it.tripId == tripId }
    }
}
