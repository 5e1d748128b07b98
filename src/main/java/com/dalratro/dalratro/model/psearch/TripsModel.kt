/*
 * Holds string-keyed StatsModel and integer score maps; nothing ties their keys together.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class TripsModel(
    val stats: Map<String, StatsModel>,
    val scores: Map<String, Int>
): Serializable
