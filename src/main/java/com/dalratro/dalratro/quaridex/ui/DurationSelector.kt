/*
 * Selector that returns a trip's duration in hours as a nullable sort key.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object DurationSelector : (MultiTripModel) -> Comparable<*>? {
    override fun invoke(it: MultiTripModel): Comparable<*>? = it.durationInHours
}
