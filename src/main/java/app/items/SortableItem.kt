/*
 * Plain mutable holder whose defaults are empty strings, zero coordinates, zero timestamp and zero
 * priority until a caller fills it in.
 */
package app.items

/**
 * One stored search: both places (name, details JSON, place id, coordinates) and the dates as
 * "yyyy-MM-dd" (returnDate empty or null for one way), stamped with when it was saved and a
 * priority for ranking.
 */
class SortableItem {
    var originName: String = ""
    var originDetails: String = ""
    var originPlaceID: String = ""
    var originLat: Double = 0.0
    var originLng: Double = 0.0

    var destinationName: String = ""
    var destinationDetails: String = ""
    var destinationPlaceID: String = ""
    var destinationLat: Double = 0.0
    var destinationLng: Double = 0.0

    var departDate: String = ""
    var returnDate: String? = null

    /** Milliseconds since the epoch. */
    var timestamp: Long = 0
    /**
     * DefaultRanking puts higher values first and falls back to timestamp only on ties.
     */
    var priority: Int = 0
}
