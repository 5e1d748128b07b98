/*
 * Wraps one StationModel result with version and meta; error is the only nullable field, so
 * callers must null-check it.
 */
package com.dalratro.dalratro.model.stations

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class StationResponseModel(
    val version: String,
    val error: ResponseErrorModel?,
    val result: StationModel,
    val meta: MetaModel
): Serializable
