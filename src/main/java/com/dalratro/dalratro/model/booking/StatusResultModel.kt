/*
 * Serializable result carrying a status string and code, a message, one MultiTripModel trip, and
 * integer safe and maxRetry values.
 */
package com.dalratro.dalratro.model.booking

import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.io.Serializable

data class StatusResultModel(val status: String,
                             val statusCode: Int,
                             val message: String,
                             val trip: MultiTripModel,
                             val safe: Int,
                             val maxRetry: Int) : Serializable
