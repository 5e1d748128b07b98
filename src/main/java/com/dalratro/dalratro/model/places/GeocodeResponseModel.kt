/*
 * Carries a status string and a result list; the list is reassignable.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class GeocodeResponseModel(var results: List<PlacesResultModel>, val status: String): Serializable
