/*
 * Serializable record of an order id and optional insurance order id.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class SubmissionResultModel(val orderId: String, val insuranceOrderId: String?) : Serializable
