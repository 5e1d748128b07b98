/*
 * Wraps a non-null list of CountriesModel entries as one Serializable response.
 */
package com.dalratro.dalratro.model.locality

import java.io.Serializable

data class LocalityResponseModel constructor(val countries: ArrayList<CountriesModel>) : Serializable
