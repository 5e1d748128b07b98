/*
 * Wraps one cities response; unlike the carriers response, its city list may be null and needs
 * checking.
 */
package com.dalratro.dalratro.model.cities

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class CitiesResponseModel (
    val version: String,
    val error: ResponseErrorModel?,
    val result: List<CityModel>?,
    val meta: MetaModel
) : Serializable
