/*
 * Keeps the carrier filters of the results, each with an id, a name, a count held in code and a
 * selection flag. The list is re-sorted by name after every add. All lookups go by id, and the
 * setters ignore an id that is not in the list.
 */
package com.dalratro.dalratro.tripresultsfilters.model

import app.cache.CarrierCache
import app.filters.Carrier
import app.tripfilter.FilterNameComparator
import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.io.Serializable

/**
 * The carriers of the trip results with their selection, sorted by name. It crosses screens as the
 * "carrierFilters" extra.
 */
class CarrierFiltersModel : Serializable {

    val carriers = ArrayList<Carrier>()

    fun clearCarriers() {
        carriers.clear()
    }

    /** Adds a carrier once, selected, named from CarrierCache. */
    fun addCarrier(carrierId: String) {
        if (findById(carrierId) != null) {
            return
        }
        // A new carrier starts selected, with code "0"; updateTripCounts later replaces that code
        // with a trip count.
        carriers.add(Carrier(carrierId, CarrierCache.getCarrierName(carrierId), "0", true))
        carriers.sortWith(FilterNameComparator())
    }

    fun findById(id: String): Carrier? = carriers.firstOrNull { it.id == id }

    fun setCarrierChecked(id: String, checked: Boolean) {
        findById(id)?.selected = checked
    }

    fun getEnabledCarriers(): ArrayList<String> =
        ArrayList(carriers.filter { it.selected }.map { it.id })

    /** Selects exactly the given carriers. */
    fun setEnabledCarriers(enabledCarriers: ArrayList<String>) {
        for (carrier in carriers) {
            // Carriers missing from the given list are deselected. Ids in the list that match no
            // carrier are ignored.
            carrier.selected = enabledCarriers.contains(carrier.id)
        }
    }

    /** Counts, per carrier, the trips with a leg run by it (connection legs aside). */
    fun updateTripCounts(trips: ArrayList<MultiTripModel>) {
        for (carrier in carriers) {
            val count = trips.count { trip ->
                if (trip.isMultiLegged) {
                    // A multi-legged trip with null triplegs counts for no carrier. Legs by A, a
                    // connection by B and another leg by A count the trip once for A and not at
                    // all for B.
                    trip.triplegs?.any { !it.isConnection && it.carrier == carrier.id } ?: false
                } else {
                    trip.carrier == carrier.id
                }
            }
            carrier.code = count.toString()
        }
    }
}
