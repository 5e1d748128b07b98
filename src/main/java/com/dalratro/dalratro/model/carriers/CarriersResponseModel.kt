/*
 * Wraps one carriers response with its version, an optional error, a non-null carrier list and
 * metadata.
 */
package com.dalratro.dalratro.model.carriers

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class CarriersResponseModel (
    val version: String,
    val error: ResponseErrorModel?,
    val result: List<CarrierModel>,
    val meta: MetaModel
) : Serializable
