/*
 * Holds a booking form validation outcome as a nullable result and a nullable error.
 */
package com.dalratro.dalratro.model.booking

import com.dalratro.dalratro.model.errors.ErrorModel
import java.io.Serializable

data class BookingFormValidationResponseModel(
        val result: ValidationResultModel?,
        val error: ErrorModel?): Serializable
