/*
 * Serializable wrapper holding one submission's ValidationResultModel as its only field.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class SubmissionValidationResultModel(val validationResultElements: ValidationResultModel) : Serializable
