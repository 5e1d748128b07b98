/*
 * Serializable holder for a single count of maximum wheelchair seats.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class AccessibilityModel(
        val max_wheelchair_seats: Int,
) : Serializable
