/*
 * A predicate, identical to ConnectionCheck, that returns the trip's isConnection() result for
 * filtering trips.
 */
package com.dalratro.dalratro.tripsummary.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object ConnectionFilter : Function1<MultiTripModel, Boolean>  {
    override fun invoke(p1: MultiTripModel): Boolean {
        return p1.isConnection()
    }
}
