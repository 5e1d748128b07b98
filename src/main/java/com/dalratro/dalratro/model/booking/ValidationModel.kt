/*
 * Serializable value holding one field's validation settings: required, length, digits-only,
 * server-side.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class ValidationModel(
    val serverSide: Boolean,
    val isRequired: Boolean,
    val maxLength: Int,
    val digitsOnly: Boolean
) : Serializable
