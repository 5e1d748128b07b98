/*
 * Selector that returns a trip's UTC departure time, for use as a nullable sort key.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object DepartTimeSortSelector : (MultiTripModel) -> Comparable<*>? {
    override fun invoke(it: MultiTripModel): Comparable<*>? =
            it.depart_datetime_utc
}
