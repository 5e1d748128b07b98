/*
 * Carries match statistics for one result. It records whether origin and destination fall within
 * search and city bounds or match exactly, along with distances, leg count, travel duration and a
 * diversity value.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class StatsModel(val withinOriginSearchBounds: Boolean,
                      val withinDestSearchBounds: Boolean,
                      val withinOriginCityBounds: Boolean,
                      val withinDestCityBounds: Boolean,
                      val exactOriginMatch: Boolean,
                      val exactDestMatch: Boolean,
                      val distanceToOrigin: Double,
                      val distanceToDest: Double,
                      val travelDistance: Double,
                      val numberOfLegs: Int,
                      val travelDuration: Double,
                      val diversity: Int) : Serializable {

    /**
     * True only when both the origin and the destination match exactly.
     */
    val isExactMatch: Boolean
        get() = exactOriginMatch && exactDestMatch
}
