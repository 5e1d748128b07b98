/*
 * Wraps one exchange-rates reply: a version string, an optional error, an optional
 * ExchangeRatesModel result and a required MetaModel, all Serializable.
 */
package com.dalratro.dalratro.model.currency

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class ExchangeRatesResponseModel(val version: String, val error: ResponseErrorModel?,
                                      val result: ExchangeRatesModel?,
                                      val meta: MetaModel) : Serializable
