/*
 * Serializable response envelope that pairs one carrier result with a version, meta data and an
 * error that may be null.
 */
package com.dalratro.dalratro.model.carriers

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class CarrierResponseModel(
    val version: String,
    val error: ResponseErrorModel?,
    val result: CarrierModel,
    val meta: MetaModel
) : Serializable
