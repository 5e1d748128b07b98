/*
 * Holds a version, nullable error and result, and a non-null PingMetaModel; error and result may
 * both be null.
 */
package com.dalratro.dalratro.model.ping

import com.dalratro.dalratro.model.errors.ResponseErrorModel

import java.io.Serializable

data class PingResponseModel(
    val version: String,
    val error: ResponseErrorModel?,
    val result: PingResultModel?,
    val meta: PingMetaModel
) : Serializable
