/*
 * Bundles a version string, an error that may be null, a message-bearing result and meta data into
 * one serializable response value.
 */
package com.dalratro.dalratro.model.events

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel

import java.io.Serializable

data class WapiEventsResponseModel(val version: String,
                                   val error: ResponseErrorModel?,
                                   val result: WapiEventsResultModel,
                                   val meta: MetaModel) : Serializable
