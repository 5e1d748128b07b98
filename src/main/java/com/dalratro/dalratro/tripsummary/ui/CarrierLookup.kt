/*
 * Maps a multi-trip to its carrier by looking up the trip's carrier key in CarrierCache; the
 * result may be null.
 */
package com.dalratro.dalratro.tripsummary.ui

import app.cache.CarrierCache
import com.dalratro.dalratro.model.carriers.CarrierModel
import com.dalratro.dalratro.model.psearch.MultiTripModel

internal object CarrierLookup : Function1<MultiTripModel, CarrierModel?>  {
    override fun invoke(p1: MultiTripModel): CarrierModel? {
        return CarrierCache.getCarrier(p1.carrier)
    }
}
