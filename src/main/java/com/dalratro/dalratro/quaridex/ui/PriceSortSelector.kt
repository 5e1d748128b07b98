/*
 * Selector that returns a trip's multi-trip price as a nullable sort key.
 */
package com.dalratro.dalratro.quaridex.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object PriceSortSelector : (MultiTripModel) -> Comparable<*>? {
    override fun invoke(it: MultiTripModel): Comparable<*>? = it.multiTripPrice
}
