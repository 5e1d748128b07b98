/*
 * Uses the same envelope as the exchange-rates reply, but its result is a nullable ArrayList of
 * strings; error is also nullable.
 */
package com.dalratro.dalratro.model.currency

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable
import java.util.ArrayList

data class SupportedResponseModel(val version: String, val error: ResponseErrorModel?,
                                  val result: ArrayList<String>?, val meta: MetaModel) : Serializable
