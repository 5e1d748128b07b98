/*
 * Wraps a list of field validation results and finds the first field id with an error.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class ValidationResultModel(
    val fields: List<ValidationFieldModel>
) : Serializable {
    /**
     * Checks fields in list order and returns the first non-empty id; an empty list or no errors
     * yields an empty string.
     */
    val firstIdWithError: String
        get() {
            fields.forEach {
                val firstId = it.getFirstIdWithError()
                if (firstId.isNotEmpty()) {
                    return firstId
                }
            }
            return ""
        }
}
