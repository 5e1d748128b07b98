package app.tripfilter

import app.filters.LocationFilter
import java.util.Comparator

class AltFilterNameComparator : Comparator<LocationFilter> {
    override fun compare(filter1: LocationFilter, filter2: LocationFilter): Int {
        val trip1 = filter1.name
        val trip2 = filter2.name

        // Compare ignoring case first
        val comparison = String.CASE_INSENSITIVE_ORDER.compare(trip1, trip2)

        // Names differing only in case are ordered case-sensitively
        if (comparison == 0) {
            // Tie-break keeps names differing only in case unequal; "ABC" sorts before "abc" by
            // code point.
            return trip1.compareTo(trip2)
        }
        return comparison
    }
}
