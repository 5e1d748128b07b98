/*
 * Describes a country by id and name, with a nullable list of states as OptionsModel entries.
 */
package com.dalratro.dalratro.model.locality

import com.dalratro.dalratro.model.booking.OptionsModel
import java.io.Serializable

data class CountriesModel constructor(val id: String,
                                      val name: String,
                                      val states: ArrayList<OptionsModel>?) : Serializable
