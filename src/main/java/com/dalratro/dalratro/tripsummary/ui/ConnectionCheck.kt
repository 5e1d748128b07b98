/*
 * A predicate that returns whatever the trip's isConnection() reports, for testing or filtering
 * trips.
 */
package com.dalratro.dalratro.tripsummary.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object ConnectionCheck : Function1<MultiTripModel, Boolean>  {
    override fun invoke(p1: MultiTripModel): Boolean {
        return p1.isConnection()
    }
}
