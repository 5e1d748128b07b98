/*
 * Selector that returns a trip's UTC departure time as a nullable sort key.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object DepartTimeUtcSelector : (MultiTripModel) -> Comparable<*>? {
    override fun invoke(it: MultiTripModel): Comparable<*>? = it.depart_datetime_utc
}
