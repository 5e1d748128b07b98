package com.dalratro.dalratro.results

import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.results.ResultsFlow.price
import com.dalratro.dalratro.results.ResultsFlow.row
import com.dalratro.dalratro.results.ResultsFlow.text
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ApiServer
import java.time.Clock
import java.time.Duration

/** Issue 5, job 6: the live check after a trip is picked, and its state rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsLiveCheckTest {
    private lateinit var server: ApiServer

    @Before fun start() { server = TestBackend.start() }
    @After fun stop() { runCatching { server.stop() } }

    private fun shown(a: QuariDexActivity, id: Int) = a.findViewById<View>(id).isShown

    /** Moves the server's "now" (fares rise as departure nears; a departed trip is unavailable). */
    private fun serverDaysLater(days: Long) = server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(days)))

    @Test
    fun availableTripOpensTheSummaryWithTheLiveResults() {
        val results = ResultsFlow.search("New York, NY, USA", "Boston, MA, USA")
        ResultsFlow.select(results, 1)
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        val summary = ResultsFlow.next(results)!!
        assertEquals(TripSummaryActivity::class.java.name, summary.component?.className)
        val trip = summary.getSerializableExtra("departureTrip") as MultiTripModel
        val live = summary.getSerializableExtra("livelinkResults") as ArrayList<LinkResponseModel>
        assertEquals(trip.trip_id, live.single().result.op.id)
        assertNull(summary.getSerializableExtra("returnTrip"))
        assertFalse(summary.getBooleanExtra("priceWentDown", true))
        assertEquals(ResultsFlow.daysAhead(10).let { String.format("%tF", it) }, summary.getStringExtra("departureDate"))
    }

    @Test
    fun priceRiseAsksTheUserWhoMayCancelOrContinue() {
        val results = ResultsFlow.search("New York, NY, USA", "Boston, MA, USA", 8)
        val listed = price(text(row(results, 1), R.id.quaridex_price))
        serverDaysLater(3)
        ResultsFlow.select(results, 1)
        assertTrue(shown(results, R.id.priceUpLayout))
        val live = price(text(results.window.decorView, R.id.priceUpText))
        assertTrue(live > listed)
        assertTrue(text(results.window.decorView, R.id.priceChangeText).contains(String.format("%.2f", listed)))
        // The card now shows the live price.
        assertEquals(live, price(text(row(results, 1), R.id.quaridex_price)), 0.001)

        results.findViewById<View>(R.id.priceUpCancelButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(ResultsFlow.next(results))

        ResultsFlow.select(results, 1)
        results.findViewById<View>(R.id.priceUpContinueButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertEquals(TripSummaryActivity::class.java.name, ResultsFlow.next(results)!!.component?.className)
    }

    @Test
    fun priceDropGoesStraightOnAndTellsTheSummary() {
        val results = ResultsFlow.search("New York, NY, USA", "Boston, MA, USA", 5)
        serverDaysLater(-3)
        ResultsFlow.select(results, 1)
        val summary = ResultsFlow.next(results)!!
        assertTrue(summary.getBooleanExtra("priceWentDown", false))
    }

    @Test
    fun departedTripIsNotAvailableAndLeavesTheList() {
        val results = ResultsFlow.search("New York, NY, USA", "Boston, MA, USA", 2)
        val first = text(row(results, 1), R.id.quaridex_departure_time)
        serverDaysLater(4)
        ResultsFlow.select(results, 1)
        assertTrue(shown(results, R.id.notAvailableLayout))
        results.findViewById<View>(R.id.notAvailableButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(ResultsFlow.next(results))
        assertEquals(5, ResultsFlow.tripRows(results).size)
        assertTrue(ResultsFlow.tripRows(results).none { text(it, R.id.quaridex_departure_time) == first })
    }

    @Test
    fun unreachableServerShowsTheErrorPanelAndClosingMidCheckDeliversNothing() {
        val results = ResultsFlow.search("New York, NY, USA", "Boston, MA, USA")
        // Closing the modal while it confirms cancels the check: no result, no new screen.
        row(results, 1).performClick()
        ResultsFlow.idle()
        assertTrue(shown(results, R.id.confirmingLayout))
        results.findViewById<View>(R.id.livelinkCloseButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        Thread.sleep(3500)
        ResultsFlow.idle()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(ResultsFlow.next(results))

        server.stop()
        ResultsFlow.select(results, 1)
        assertTrue(shown(results, R.id.errorLayout))
        results.findViewById<View>(R.id.errorButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(ResultsFlow.next(results))
    }
}
