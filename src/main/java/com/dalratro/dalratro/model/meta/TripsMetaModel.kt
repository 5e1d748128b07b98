/*
 * Non-null offset, limit and count, plus origin and destination radius doubles.
 */
package com.dalratro.dalratro.model.meta

import java.io.Serializable

data class TripsMetaModel(
    val offset: Int,
    val limit: Int,
    val count: Int,
    val origin_radius: Double,
    val destination_radius: Double
) : Serializable
