/*
 * Combines a nullable result, error and booking meta, so callers must null-check each one before
 * use.
 */
package com.dalratro.dalratro.model.booking

import com.dalratro.dalratro.model.errors.ErrorModel
import java.io.Serializable

data class BookingFormCombinedResponseModel(
        val result: CombinedResultModel?,
        val error: ErrorModel?,
        val meta: BookingMetaModel?
): Serializable
