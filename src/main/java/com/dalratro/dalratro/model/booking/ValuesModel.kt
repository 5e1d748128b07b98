/*
 * Serializable value with a fixed id, a mutable label, and optional placeholder and post-button
 * text.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class ValuesModel(
    val id: String,
    var label: String,
    val placeholder: String?,
    var postButtonText: String?
) : Serializable
