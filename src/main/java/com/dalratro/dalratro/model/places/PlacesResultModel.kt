/*
 * Serializable record of one place result; name is its only nullable field.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class PlacesResultModel(
        val address_components: List<AddressComponentsModel>,
        val formatted_address: String,
        val name: String?,
        val geometry: GeometryModel,
        val place_id: String,
        val types: List<String>,

    ) : Serializable
