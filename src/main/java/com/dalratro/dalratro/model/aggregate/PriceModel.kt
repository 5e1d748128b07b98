/*
 * Holds a time-zone offset and, under daily, a two-level map from string keys to MinDetailModel.
 */
package com.dalratro.dalratro.model.aggregate

import java.io.Serializable
import java.util.HashMap

data class PriceModel(
    val tz_offset: Double,
    val daily: HashMap<String, HashMap<String, MinDetailModel>>
) : Serializable
