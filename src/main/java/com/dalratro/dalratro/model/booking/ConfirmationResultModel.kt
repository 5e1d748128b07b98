/*
 * Serializable confirmation result that carries a non-null list of orders, which may be empty.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class ConfirmationResultModel(
    val orders: List<OrderModel>,
): Serializable
