/*
 * A response envelope where version and meta are always present but error and result are nullable,
 * so callers must null-check result before reading its PriceModel map.
 */
package com.dalratro.dalratro.model.aggregate

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel

import java.io.Serializable
import java.util.HashMap

data class PricingResponseModel(
    val version: String,
    val error: ResponseErrorModel?,
    val result: HashMap<String, PriceModel>?,
    val meta: MetaModel
) : Serializable
