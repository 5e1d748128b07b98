/*
 * One serializable prediction entry; only its types list may be null.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class PredictionsModel(
        val description: String,
        val id: String,
        val place_id: String,
        val types: List<String>?,

        ) : Serializable
