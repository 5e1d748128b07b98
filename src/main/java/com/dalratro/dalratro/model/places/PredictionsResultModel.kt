/*
 * Holds the prediction list with status and source strings, all non-null.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class PredictionsResultModel(
        val predictions: List<PredictionsModel>,
        val status: String,
        val source: String,

        ) : Serializable
