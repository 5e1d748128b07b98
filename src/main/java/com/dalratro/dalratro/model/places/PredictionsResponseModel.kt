/*
 * Wraps a predictions result with version, meta and an error; both error and result may be null.
 */
package com.dalratro.dalratro.model.places

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class PredictionsResponseModel(
        val version: String,
        val error: ResponseErrorModel?,
        val result: PredictionsResultModel?,
        val meta: MetaModel,
    ) : Serializable
