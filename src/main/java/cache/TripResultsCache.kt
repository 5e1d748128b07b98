/*
 * One process-wide, insertion-ordered map from trip id to result. getStore hands out the live map,
 * so callers fill, read and clear it directly.
 */
package cache

import com.dalratro.dalratro.model.psearch.MultiTripModel

/**
 * The trip results of the current search, keyed by trip id. The search screen empties it before it
 * starts a new search, so no trip of the previous search is shown with the new one.
 */
class TripResultsCache private constructor() {

    private val store = LinkedHashMap<String, MultiTripModel>()

    fun getStore(): MutableMap<String, MultiTripModel> = store

    companion object {
        private val instance = TripResultsCache()

        @JvmStatic
        fun getInstance(): TripResultsCache = instance
    }
}
