/*
 * Serializable wrapper around a nullable list of options.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class ReplaceModel(val options: List<OptionsModel>?) : Serializable
