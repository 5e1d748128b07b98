/*
 * Serializable record of a failed booking submission: the error's name, message and code, plus the
 * trip, retry limit, validation result and order ids.
 */
package com.dalratro.dalratro.model.booking

import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.io.Serializable

data class SubmissionErrorModel(
        val name: String,
        val message: String,
        val code: Int,
        val trip: MultiTripModel,
        val safe: Int,
        val maxRetry: Int,
        val validationResult: SubmissionValidationResultModel,
        val orderId: String,
        val insuranceOrderId: String?
) : Serializable
