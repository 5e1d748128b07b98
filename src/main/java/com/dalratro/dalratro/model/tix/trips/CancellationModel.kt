/*
 * Serializable record of an order's cancellation: a status string, an optional refund, a
 * cancel-check flag and the cancel time as a Long.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

data class CancellationModel(
  val status: String,
  val refund: RefundModel?,
  val requiresCancelCheck: Boolean,
  val cancelDateTimeUTC: Long) : Serializable {
  companion object {
    /**
     * OrderModel.isCancelled treats an order as cancelled only when a non-null cancellation has
     * exactly this status.
     */
    const val CANCELLED = "CANCELLED"
    const val NONREFUNDABLE = "NONREFUNDABLE"
    const val REFUNDABLE = "REFUNDABLE"
  }
}
