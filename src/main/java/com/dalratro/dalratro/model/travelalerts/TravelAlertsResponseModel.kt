/*
 * Response envelope for a list of travel alerts with version and meta; error and result are both
 * nullable, so either may be absent.
 */
package com.dalratro.dalratro.model.travelalerts

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class TravelAlertsResponseModel constructor(
        val version: String,
        val error: ResponseErrorModel?,
        val result: List<TravelAlertsModel>?,
        val meta: MetaModel
): Serializable
