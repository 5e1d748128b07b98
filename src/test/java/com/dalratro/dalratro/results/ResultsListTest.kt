package com.dalratro.dalratro.results

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cache.CarrierCache
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.results.ResultsFlow.row
import com.dalratro.dalratro.results.ResultsFlow.text
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ApiServer

/** Issue 5, jobs 1 and 6 (the onward screens): one-way and round-trip results from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsListTest {
    private lateinit var server: ApiServer

    @Before fun start() { server = TestBackend.start() }
    @After fun stop() { server.stop() }

    @Test
    fun oneWaySearchListsTheServersTripsWithAdviceAndRentalCarRows() {
        val controller = Robolectric.buildActivity(QuariDexActivity::class.java,
            ResultsFlow.searchIntent("New York, NY, USA", "Boston, MA, USA")).create()
        val results = controller.get()
        // Both fetches outstanding (their answers need the main looper): spinner and deactivated filters button.
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.layout_searchLoadingAnimation).visibility)
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.filters_button_deactivated).visibility)
        ResultsFlow.loaded(controller.start().resume().visible().get())
        assertEquals(View.GONE, results.findViewById<View>(R.id.layout_searchLoadingAnimation).visibility)
        assertEquals("New York to Boston", text(results.window.decorView, R.id.tvQuariDexTitle))

        // NorthRail from Penn Station and BlueCoach from Port Authority: 6 trips, both fetches merged.
        assertEquals(1 + 6 + 1, ResultsFlow.list(results).adapter!!.itemCount)
        assertEquals("BOOK NOW", text(row(results, 0), R.id.booking_advice_action_view))
        assertNotNull(row(results, 3).findViewById(R.id.rental_car_container))
        val rows = ResultsFlow.tripRows(results)
        assertEquals(6, rows.size)
        assertEquals(setOf("NorthRail", "BlueCoach"), rows.map { text(it, R.id.quaridex_carrier) }.toSet())
        assertTrue(CarrierCache.hasCarrier("northrail") && CarrierCache.hasCarrier("bluecoach"))
        assertEquals("6 trips", ResultsFlow.views(results.findViewById(R.id.filtersSummaryView))
            .filterIsInstance<TextView>().first { it.id == R.id.filters_sorting_button_subtitle }.text.toString())
    }

    @Test
    fun roundTripGoesFromTheDepartureListToTheReturnListAndOnToTheSummary() {
        val depart = ResultsFlow.search("New York, NY, USA", "Boston, MA, USA", 10, 10)
        // The earliest departure: BlueCoach 7:30 am, arriving 11:50 am.
        assertEquals("11:50 am", text(row(depart, 1), R.id.quaridex_arrival_time))
        ResultsFlow.select(depart, 1)
        val returnIntent = ResultsFlow.next(depart)!!
        assertEquals(QuariDexActivity::class.java.name, returnIntent.component?.className)
        assertTrue(returnIntent.getBooleanExtra("isReturnTrip", false))
        val departureTrip = returnIntent.getSerializableExtra("departureTrip") as MultiTripModel
        assertEquals(1, (returnIntent.getSerializableExtra("departLivelinkResults") as ArrayList<*>).size)

        val back = ResultsFlow.loaded(ResultsFlow.open(returnIntent))
        assertEquals("Boston to New York", text(back.window.decorView, R.id.tvQuariDexTitle))
        assertTrue(text(back.window.decorView, R.id.tvQuariDexSubtitle).startsWith("Return"))
        // Same day: only trips leaving Boston an hour or more after the 11:50 arrival are offered.
        assertEquals(listOf("3:30 pm", "5:00 pm"), ResultsFlow.tripRows(back).map { text(it, R.id.quaridex_departure_time) })

        ResultsFlow.select(back, 2)
        val summary = ResultsFlow.next(back)!!
        assertEquals(TripSummaryActivity::class.java.name, summary.component?.className)
        assertEquals(departureTrip.trip_id, (summary.getSerializableExtra("departureTrip") as MultiTripModel).trip_id)
        assertTrue((summary.getSerializableExtra("returnTrip") as MultiTripModel).trip_id.contains("NR106"))
        assertEquals(2, (summary.getSerializableExtra("livelinkResults") as ArrayList<*>).size)
    }

    @Test
    fun screenshotModeShowsTheSampleResultsAndOpensTheSampleSummary() {
        val intent = ResultsFlow.searchIntent("New York, NY, USA", "Boston, MA, USA").putExtra("isScreenshotMode", true)
        val results = ResultsFlow.open(intent)
        // assets/sample-psearch.json: 8 trips (the server would have given 6), no search timer.
        TestBackend.waitUntil { ResultsFlow.list(results).adapter!!.itemCount == 1 + 8 + 1 }
        assertEquals("Multiple carriers", text(row(results, 1), R.id.quaridex_carrier))
        row(results, 1).performClick()
        val summary = ResultsFlow.next(results)!!
        assertEquals(TripSummaryActivity::class.java.name, summary.component?.className)
        assertTrue(summary.getBooleanExtra("isScreenshotMode", false))
        assertNull(summary.getSerializableExtra("departureTrip"))
    }
}
