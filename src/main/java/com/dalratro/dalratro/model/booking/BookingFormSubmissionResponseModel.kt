/*
 * Pairs a nullable submission error with a required result and a mutable trip_id string.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class BookingFormSubmissionResponseModel (
        val error: SubmissionErrorModel?,
        val result: SubmissionResultModel,
        var trip_id: String) : Serializable
