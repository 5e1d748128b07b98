package com.dalratro.dalratro.results

import android.view.ViewGroup
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.results.ResultsFlow.clock
import com.dalratro.dalratro.results.ResultsFlow.minutes
import com.dalratro.dalratro.results.ResultsFlow.price
import com.dalratro.dalratro.results.ResultsFlow.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ApiServer

/** Issue 5, job 4: the sort bar's orders and summaries. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsSortTest {
    private lateinit var server: ApiServer

    @Before fun start() { server = TestBackend.start() }
    @After fun stop() { server.stop() }

    @Test
    fun eachSortButtonOrdersTheTripsAndSummarisesItsBest() {
        val results = ResultsFlow.search("New York, NY, USA", "Washington, DC, USA", 70)
        // More than 60 days ahead the advice row says to wait.
        assertEquals("WAIT", text(ResultsFlow.row(results, 0), R.id.booking_advice_action_view))
        val bar = results.findViewById<ViewGroup>(R.id.filters_sorting_view_container)
        fun subtitle(i: Int) = text(bar.getChildAt(i), R.id.filters_sorting_button_subtitle)
        fun sortBy(i: Int): List<Triple<Double, Int, Int>> {
            bar.getChildAt(i).performClick()
            ResultsFlow.idle()
            // The rental-car row goes back to the third trip place after every sort.
            assertNotNull(ResultsFlow.row(results, 3).findViewById(R.id.rental_car_container))
            return ResultsFlow.tripRows(results).map {
                Triple(price(text(it, R.id.quaridex_price)), clock(text(it, R.id.quaridex_departure_time)),
                    minutes(text(it, R.id.quaridex_duration)))
            }
        }

        // Cheapest starts highlighted (a tap on it then does nothing), so another order comes first.
        val earliest = sortBy(2)
        assertEquals(earliest.sortedWith(compareBy({ it.second }, { it.first })), earliest)
        assertEquals(earliest.first().second, clock(subtitle(2)))

        val cheapest = sortBy(1)
        assertEquals(cheapest.sortedWith(compareBy({ it.first }, { it.second })), cheapest)
        assertEquals(cheapest.first().first, price(subtitle(1)), 0.001)
        assertEquals("${cheapest.size} trips", subtitle(0))

        val latest = sortBy(3)
        assertEquals(latest.sortedWith(compareByDescending<Triple<Double, Int, Int>> { it.second }.thenBy { it.first }), latest)
        assertEquals(latest.first().second, clock(subtitle(3)))

        val fastest = sortBy(4)
        assertEquals(fastest.sortedWith(compareBy({ it.third }, { it.second })), fastest)
        assertEquals(fastest.first().third, minutes(subtitle(4)))

        // Recommended follows the server's scores, which rank by price.
        val recommended = sortBy(0)
        assertEquals(cheapest.map { it.first }, recommended.map { it.first })
    }
}
