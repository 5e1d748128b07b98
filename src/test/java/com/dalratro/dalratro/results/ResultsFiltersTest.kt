/*
 * Tests the results screen's filters flow from start to finish. Each test searches through the
 * launcher helpers, opens the filters screen with the filters button, changes some filters, and
 * then returns the filters screen's result intent to the results screen. That result is passed
 * back by hand with receiveResult, because activities built separately with Robolectric are not
 * linked to each other. The request field keeps the intent that openFilters captured, and every
 * later hand-back must use it. The checks cover trip counts in the results button, the badge
 * count, and the rows left after applying. Station choices take one extra hop: station screen to
 * filters screen to results screen.
 */
package com.dalratro.dalratro.results

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.tripresultsfilters.ui.QuariDexFiltersActivity
import com.dalratro.dalratro.tripresultsfilters.ui.QuariDexStationFiltersActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The filters screen opened from the results' filters button, and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsFiltersTest : WithServer() {
    /**
     * The intent started by the most recent openFilters call. It is read by apply and by the
     * station test's final hand-back, so openFilters must run first. Reopening the filters screen
     * replaces it.
     */
    private lateinit var request: Intent

    /**
     * Clicks the filters button and pops the started intent from the shadow's queue. It checks
     * that the intent targets the filters activity, then builds that activity from the same intent
     * so the screen sees the current filter state passed in its extras. The !! fails the test if
     * the click started nothing.
     */
    private fun openFilters(results: QuariDexActivity): QuariDexFiltersActivity {
        results.findViewById<View>(R.id.filters_button).performClick()
        request = next(results)!!
        assertEquals(QuariDexFiltersActivity::class.java.name, request.component?.className)
        return Robolectric.buildActivity(QuariDexFiltersActivity::class.java, request).setup().get()
    }

    /**
     * Idles the main looper after the click, so posted updates (such as recounted trips in the
     * button) finish before anything reads the views.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * The results button text, for example "View 6 trips" or, once nothing matches, "0 TRIPS |
     * Reset filters".
     */
    private fun button(a: Activity) = text(a, R.id.results_button)

    /** "View N trips" hands the filter state back; the results screen applies it. */
    private fun apply(results: QuariDexActivity, filters: QuariDexFiltersActivity): List<View> {
        // The button must finish the filters screen with RESULT_OK before its result intent can be
        // handed back.
        click(filters, R.id.results_button)
        assertTrue(filters.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(filters).resultCode)
        // Delivers the result against the stored request, then idles so the results screen redraws
        // its list before the rows are read.
        shadowOf(results).receiveResult(request, Activity.RESULT_OK, shadowOf(filters).resultIntent)
        idle()
        return tripRows(results)
    }

    /**
     * Returns null while the badge is hidden (no filters active). Otherwise it returns the count
     * text, for example "2" after two separate filters were changed.
     */
    private fun badge(results: QuariDexActivity): String? =
        results.findViewById<TextView>(R.id.filters_badge_count).takeIf { it.isShown }?.text?.toString()

    @Test
    fun timeOfDayButtonsCountTripsAndNarrowTheResults() {
        // The New York to Boston search returns 6 trips, 2 in each of night, morning and evening,
        // so one period button narrows 6 to 2.
        val results = search("New York, NY, USA", "Boston, MA, USA")
        val filters = openFilters(results)
        assertEquals("View 6 trips", button(filters))
        for (label in listOf(R.id.label_night, R.id.label_morning, R.id.label_evening))
            assertEquals("2 trips", text(filters, label))
        click(filters, R.id.morning_filter_button)
        assertEquals("View 2 trips", button(filters))
        val rows = apply(results, filters)
        // The times are sorted before comparing, so the check does not depend on the list's
        // current sort order.
        assertEquals(listOf("7:30 am", "9:20 am"), rows.map { text(it, R.id.quaridex_departure_time) }.sorted())
        // Only the time-of-day filter differs from the defaults, so the badge shows 1.
        assertEquals("1", badge(results))

        // A period with no trips starts deactivated and ignores taps: Boston to Montreal leaves at 10 am only.
        val montreal = openFilters(search("Boston, MA, USA", "Montreal, QC, Canada"))
        // Whether the tap was ignored is judged by the first child's visibility staying VISIBLE
        // and the count staying at one trip.
        val evening = montreal.findViewById<ViewGroup>(R.id.evening_filter_button)
        assertEquals(View.VISIBLE, evening.getChildAt(0).visibility)
        click(montreal, R.id.evening_filter_button)
        assertEquals(View.VISIBLE, evening.getChildAt(0).visibility)
        assertEquals("View 1 trip", button(montreal))
    }

    @Test
    fun travelModeAndCarriersNarrowTheResultsAndResetClearsThem() {
        val results = search("New York, NY, USA", "Boston, MA, USA")
        val filters = openFilters(results)
        // Bus and train only: the two-way selector.
        click(filters, R.id.vehicle_a)
        // Selecting this mode keeps 3 of the 6 trips, all from one carrier.
        assertEquals("View 3 trips", button(filters))

        // Carriers: BlueCoach alone runs the buses; unticking it leaves nothing.
        val carriers = filters.findViewById<ViewGroup>(R.id.carriers_list)
        // Each carrier row shows its name and a count in parentheses. The count follows the other
        // active filters, which is why the second carrier drops to 0 under the mode filter.
        val names = (0 until carriers.childCount).map { text(carriers.getChildAt(it), R.id.tripresultsfilters_carriers_item_name) }
        assertEquals(listOf("BlueCoach ( 3 )", "NorthRail ( 0 )"), names)
        // Unticking the only carrier that still has trips leaves 0, so the button switches to its
        // reset form and the toolbar offers the reset action.
        carriers.getChildAt(0).performClick()
        idle()
        assertEquals("0 TRIPS | Reset filters", button(filters))
        assertTrue(filters.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.action_reset_filters) != null)

        // The zero-result button resets every filter.
        click(filters, R.id.results_button)
        // After the reset, the mode filter and carriers are back to defaults, so all 6 trips count
        // again.
        assertEquals("View 6 trips", button(filters))
        // With every carrier ticked, the toggle reads "Deselect all". The first tap unticks all
        // carriers (0 trips) and the second tap ticks them all again.
        assertEquals("Deselect all", text(filters, R.id.tripresultsfilters_carriers_select_all_download))
        click(filters, R.id.tripresultsfilters_carriers_select_all_download)
        assertEquals("0 TRIPS | Reset filters", button(filters))
        click(filters, R.id.tripresultsfilters_carriers_select_all_download)
        // With the mode filter already reset, unticking the second carrier alone leaves the other
        // carrier's 3 trips. Only the carrier filter differs from the defaults, so the badge shows
        // 1.
        carriers.getChildAt(1).performClick()
        idle()
        assertEquals("View 3 trips", button(filters))
        assertEquals(setOf("BlueCoach"), apply(results, filters).map { text(it, R.id.quaridex_carrier) }.toSet())
        assertEquals("1", badge(results))
    }

    @Test
    fun nearbyAndDirectSwitchesAndTheMenuReset() {
        val results = search("Penn Station, New York, NY", "Washington, DC, USA")
        val all = tripRows(results).size
        val filters = openFilters(results)
        // The nearby switch starts checked (the reset below checks it again), so this tap drops
        // trips from stations other than the one searched. The direct switch keeps only trips with
        // 0 transfers.
        click(filters, R.id.include_nearby_switch)
        click(filters, R.id.direct_trips_switch)
        val rows = apply(results, filters)
        // The combined filters must remove some trips but not all of them: at least 1 and fewer
        // than the unfiltered count.
        assertTrue(rows.size in 1 until all)
        assertTrue(rows.all { text(it, R.id.quaridex_origin_station) == "Penn Station" })
        assertTrue(rows.all { text(it, R.id.quaridex_direct_trip_pill) == "0 transfers" })
        // Two filters differ from the defaults, so the badge shows 2.
        assertEquals("2", badge(results))

        // Reopened, the screen shows the state it returned; the menu's reset clears it.
        val again = openFilters(results)
        // The reopened screen reads its state from the new request's extras, so the nearby switch
        // is still unchecked.
        assertFalse(again.findViewById<SwitchCompat>(R.id.include_nearby_switch).isChecked)
        shadowOf(again).clickMenuItem(R.id.action_reset_filters)
        idle()
        assertTrue(again.findViewById<SwitchCompat>(R.id.include_nearby_switch).isChecked)
        // After the menu reset, applying brings back every row and hides the badge, so badge
        // returns null.
        assertEquals(all, apply(results, again).size)
        assertEquals(null, badge(results))
    }

    @Test
    fun stationScreenPicksDepartureStationsAndAppliesAtOnce() {
        val results = search("New York, NY, USA", "Boston, MA, USA")
        val filters = openFilters(results)
        // Arrival side: one station in Boston; back returns without applying.
        click(filters, R.id.arrive_stations_shortcut)
        // The station screen is started from the filters screen, so its intent is popped from the
        // filters activity's queue, not from the results activity's queue.
        val arriveIntent = next(filters)!!
        val arrive = Robolectric.buildActivity(QuariDexStationFiltersActivity::class.java, arriveIntent).setup().get()
        assertEquals("Arrival stations", text(arrive, R.id.titleText))
        assertEquals(1, arrive.findViewById<ViewGroup>(R.id.stationsList).childCount)
        // Pressing back sets applyFilters to false in the result. After hand-back, the filters
        // screen stays open and its count is unchanged at 6.
        arrive.onBackPressed()
        assertFalse(shadowOf(arrive).resultIntent.getBooleanExtra("applyFilters", true))
        shadowOf(filters).receiveResult(arriveIntent, Activity.RESULT_OK, shadowOf(arrive).resultIntent)
        idle()
        assertFalse(filters.isFinishing)
        assertEquals("View 6 trips", button(filters))

        click(filters, R.id.depart_stations_shortcut)
        val stationIntent = next(filters)!!
        assertEquals(QuariDexStationFiltersActivity::class.java.name, stationIntent.component?.className)
        val stations = Robolectric.buildActivity(QuariDexStationFiltersActivity::class.java, stationIntent).setup().get()
        assertEquals("Departure stations", text(stations, R.id.titleText))
        val list = stations.findViewById<ViewGroup>(R.id.stationsList)
        val names = (0 until list.childCount).map { text(list.getChildAt(it), R.id.tripresultsfilters_stations_item_directions_text) }
        // The departure side lists both origin stations, in this order.
        assertEquals(listOf("Penn Station", "Port Authority Bus Terminal"), names)
        // A row's directions area shows the station in maps.
        list.getChildAt(0).findViewById<View>(R.id.tripresultsfilters_stations_directions).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Leaving Dalratro to show the station on a map" }
        assertTrue(next(stations)!!.dataString!!.contains("Penn Station"))
        // Tapping the second row unticks it and leaves the first station's 3 trips.
        list.getChildAt(1).performClick()
        assertEquals("View 3 trips", text(stations, R.id.resultsButton))
        click(stations, R.id.resultsButton)
        assertTrue(stations.isFinishing)
        val picked = shadowOf(stations).resultIntent
        // Applying from the station screen sets applyFilters to true and returns the list of
        // enabled departure station codes, here a single one.
        assertTrue(picked.getBooleanExtra("applyFilters", false))
        assertEquals(listOf("NYP"), picked.getSerializableExtra("enabledDepartStations"))

        // applyFilters: the filters screen returns its own result at once.
        shadowOf(filters).receiveResult(stationIntent, Activity.RESULT_OK, picked)
        idle()
        assertTrue(filters.isFinishing)
        // The filters screen has finished with its own result, which is delivered to the results
        // screen against the original request.
        shadowOf(results).receiveResult(request, Activity.RESULT_OK, shadowOf(filters).resultIntent)
        idle()
        assertEquals(setOf("Penn Station"), tripRows(results).map { text(it, R.id.quaridex_origin_station) }.toSet())
        // Only the station filter is active, so the badge shows 1.
        assertEquals("1", badge(results))

        // Reopened, the departure shortcut shows its title; tapping it clears that side's filter.
        val again = openFilters(results)
        // The shortcut's title is shown only while that side has a station filter. Clicking it
        // clears the filter, brings the count back to 6 and hides the title.
        val title = again.findViewById<View>(R.id.depart_stations_shortcut).findViewById<View>(R.id.stationsShortcutTitle)
        assertTrue(title.isShown)
        title.performClick()
        idle()
        assertEquals("View 6 trips", button(again))
        assertFalse(title.isShown)
    }
}
