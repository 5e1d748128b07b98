package app.tripfilter

import app.filters.Carrier
import java.util.Comparator

class FilterNameComparator : Comparator<Carrier> {
    override fun compare(filter1: Carrier, filter2: Carrier): Int {
        val trip1 = filter1.name
        val trip2 = filter2.name

        // Compare ignoring case first
        val comparison = String.CASE_INSENSITIVE_ORDER.compare(trip1, trip2)

        // Names differing only in case are ordered case-sensitively
        if (comparison == 0) {
            // Case-sensitive tie-break keeps "abc" and "ABC" distinct, with "ABC" first because
            // uppercase code points are lower.
            return trip1.compareTo(trip2)
        }
        return comparison
    }
}
