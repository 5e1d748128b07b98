/*
 * Wraps keyed itinerary results with a version string, an optional error and meta data.
 */
package com.dalratro.dalratro.model.psearch

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import java.io.Serializable

data class ItineraryInfoResponseModel(
        val version: String,
        val error: ResponseErrorModel?,
        var result: MutableMap<String, ItineraryInfoModel>,
        val meta: MetaModel
) : Serializable
