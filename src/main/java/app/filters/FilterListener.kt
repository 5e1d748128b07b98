/*
 * Both getTripCount() and tripCount() end in refreshResultCount(), so each of them re-runs every
 * filter before a count comes back.
 */
package app.filters

/**
 * The filter screen as seen by its widgets. A widget asks for the trip count after the user changed
 * it, so asking re-runs every filter and answers with the number of trips now left.
 */
interface FilterListener {

    /** Number of trips left by the filters as they last ran. */
    fun getNumTrips(): Int

    /** Re-runs every filter and returns the number of trips left. */
    fun refreshResultCount(): Int

    /** Called by the widgets after a change: the filters run again, so the count is the new one. */
    fun getTripCount(): Int = refreshResultCount()

    /**
     * Another name for getTripCount(); it too re-runs the filters.
     */
    fun tripCount(): Int = getTripCount()
}
