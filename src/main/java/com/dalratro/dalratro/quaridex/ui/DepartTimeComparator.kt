/*
 * Orders trips by UTC departure time, latest first, because the arguments are swapped; with the
 * swap, trips that have no departure time sort last.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

class DepartTimeComparator : Comparator<MultiTripModel> {
    override fun compare(o1: MultiTripModel, o2: MultiTripModel): Int =
            compareValues(
                    o2.depart_datetime_utc,
                    o1.depart_datetime_utc)
}
