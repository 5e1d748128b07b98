/*
 * Wraps another comparator and uses its result, except on a tie.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

class PriceTieBreakComparator(private val comparator: Comparator<MultiTripModel>) : Comparator<MultiTripModel> {
    override fun compare(o1: MultiTripModel, o2: MultiTripModel): Int {
        val cmp = comparator.compare(o1, o2)
        // Only a tie from the wrapped comparator falls back to ascending multi-trip price, where a
        // missing price sorts first.
        return if (cmp == 0) {
            compareValues(o1.multiTripPrice, o2.multiTripPrice)
        } else cmp
    }
}
