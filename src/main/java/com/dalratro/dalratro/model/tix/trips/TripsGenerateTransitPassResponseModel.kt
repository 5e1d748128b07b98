/*
 * Serializable response for generating a transit pass; all four fields are nullable, so readers
 * must null-check success, result, meta and error before use.
 */
package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class TripsGenerateTransitPassResponseModel (
    val success : String?,
    val result: TransitPassModel?,
    val meta: MetaModel?,
    val error: ResponseErrorModel?
) : Serializable
