/*
 * Combines a version, a nullable error, the trip result list and paging meta into one response.
 */
package com.dalratro.dalratro.model.psearch

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import java.io.Serializable

data class PSearchResponseModel(
    val version: String,
    val error: ResponseErrorModel?,
    val result: List<MultiTripModel>,
    val meta: MetaModel
): Serializable
