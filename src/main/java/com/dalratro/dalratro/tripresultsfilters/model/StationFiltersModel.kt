/*
 * Keeps the station filters for one end of the trip results, sorted by name. Lookups and selection
 * changes are keyed by station id, and every setter ignores unknown ids.
 */
package com.dalratro.dalratro.tripresultsfilters.model

import app.filters.LocationFilter
import app.tripfilter.AltFilterNameComparator
import java.io.Serializable

/**
 * The departure (or arrival) stations of the trip results with their selection, sorted by name.
 * It crosses screens as the "departStationFilters" and "arriveStationFilters" extras.
 */
class StationFiltersModel : Serializable {

    val stations = ArrayList<LocationFilter>()

    /** Adds a station once, enabled. */
    fun addStation(id: String, name: String) {
        if (findStation(id) != null) {
            return
        }
        // A new station starts enabled, and the list is re-sorted after each add.
        stations.add(LocationFilter(id, name, true))
        stations.sortWith(AltFilterNameComparator())
    }

    fun findStation(id: String): LocationFilter? = stations.firstOrNull { it.id == id }

    /**
     * Returns all station ids in name order, whether enabled or not.
     */
    fun getAllStations(): List<String> = stations.map { it.id }

    fun getEnabledStations(): ArrayList<String> =
        ArrayList(stations.filter { it.selected }.map { it.id })

    /** Enables exactly the given stations. */
    fun setEnabledStations(enabledStations: List<String?>) {
        for (station in stations) {
            // Stations missing from the list are disabled. Null entries and unknown ids match
            // nothing.
            station.selected = enabledStations.contains(station.id)
        }
    }

    fun setStationEnabled(id: String, enabled: Boolean) {
        findStation(id)?.selected = enabled
    }

    /** Back to no station filter: every station enabled. */
    fun clearSelection() {
        for (station in stations) {
            station.selected = true
        }
    }
}
