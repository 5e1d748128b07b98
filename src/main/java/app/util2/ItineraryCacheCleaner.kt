/*
 * Delegates the whole job to TripsCache.clearCache and keeps no state of its own.
 */
package app.util2

import android.content.Context
import app.cache.TripsCache

/**
 * Drops the itineraries cached on disk, so a new app version reads them fresh from the server
 * instead of from files an older version wrote.
 */
object ItineraryCacheCleaner {

    fun clear(context: Context) {
        TripsCache.clearCache(context)
    }
}
