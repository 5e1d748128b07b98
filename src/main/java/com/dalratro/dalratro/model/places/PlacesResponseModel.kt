/*
 * Bundles a version string and meta with an error and a result, either of which may be null.
 */
package com.dalratro.dalratro.model.places

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class PlacesResponseModel(
        val version: String,
        val error: ResponseErrorModel?,
        val result: PlacesResultModel?,
        val meta: MetaModel
): Serializable
