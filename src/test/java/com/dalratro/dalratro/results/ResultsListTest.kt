/*
 * Tests the results screen from launch to its end states against the server. It covers the merged
 * list shape (advice row, trips, rental-car row), the round trip's hand-off from the departure
 * list to the return list and on to the summary, screenshot mode's bundled sample, the no-results
 * and error paths, the session timer, and every sort order. Screens are built from intents
 * captured by the launcher helpers, and results between screens are passed back by hand with
 * receiveResult. Several tests stop the server partway through to reach failure paths from the
 * same starting state.
 */
package com.dalratro.dalratro.results

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.cache.CarrierCache
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** One-way and round-trip results from the launcher, errors, session expiry, sorting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsListTest : WithServer() {
    @Test
    fun oneWaySearchListsTheServersTripsWithAdviceAndRentalCarRows() {
        // Only create runs here, so the fetch answers cannot have been handled yet and the loading
        // state is still on screen.
        val controller = Robolectric.buildActivity(QuariDexActivity::class.java,
            searchIntent("New York, NY, USA", "Boston, MA, USA")).create()
        val results = controller.get()
        // Both fetches outstanding (their answers need the main looper): spinner and deactivated filters button.
        assertEquals(View.VISIBLE, vis(results, R.id.layout_searchLoadingAnimation))
        assertEquals(View.VISIBLE, vis(results, R.id.filters_button_deactivated))
        loaded(controller.start().resume().visible().get())
        assertEquals(View.GONE, vis(results, R.id.layout_searchLoadingAnimation))
        assertEquals("New York to Boston", text(results, R.id.tvQuariDexTitle))

        // NorthRail from Penn Station and BlueCoach from Port Authority: 6 trips, both fetches merged.
        assertEquals(1 + 6 + 1, list(results).adapter!!.itemCount)
        assertEquals("BOOK NOW", text(row(results, 0), R.id.booking_advice_action_view))
        // The rental-car row sits at adapter position 3, after the first two trips.
        assertNotNull(row(results, 3).findViewById(R.id.rental_car_container))
        val rows = tripRows(results)
        assertEquals(6, rows.size)
        assertEquals(setOf("NorthRail", "BlueCoach"), rows.map { text(it, R.id.quaridex_carrier) }.toSet())
        assertTrue(CarrierCache.hasCarrier("northrail") && CarrierCache.hasCarrier("bluecoach"))
    }

    @Test
    fun roundTripGoesFromTheDepartureListToTheReturnListAndOnToTheSummary() {
        // The return date equals the departure date, so the return list is limited by the
        // departure's arrival time.
        val depart = search("New York, NY, USA", "Boston, MA, USA", 10, 10)
        // The earliest departure: BlueCoach 7:30 am, arriving 11:50 am.
        assertEquals("11:50 am", text(row(depart, 1), R.id.quaridex_arrival_time))
        select(depart, 1)
        val returnIntent = next(depart)!!
        assertEquals(QuariDexActivity::class.java.name, returnIntent.component?.className)
        assertTrue(returnIntent.getBooleanExtra("isReturnTrip", false))
        val departureTrip = returnIntent.getSerializableExtra("departureTrip") as MultiTripModel
        // At this point the live results hold only the departure trip's check.
        assertEquals(1, (returnIntent.getSerializableExtra("departLivelinkResults") as ArrayList<*>).size)

        val back = loaded(open(returnIntent))
        assertEquals("Boston to New York", text(back, R.id.tvQuariDexTitle))
        assertTrue(text(back, R.id.tvQuariDexSubtitle).startsWith("Return"))
        // Same day: only trips leaving Boston an hour or more after the 11:50 arrival are offered.
        assertEquals(listOf("3:30 pm", "5:00 pm"), tripRows(back).map { text(it, R.id.quaridex_departure_time) })

        // Position 2 is the second return trip, the 5:00 pm one.
        select(back, 2)
        val summary = next(back)!!
        assertEquals(TripSummaryActivity::class.java.name, summary.component?.className)
        assertEquals(departureTrip.trip_id, (summary.getSerializableExtra("departureTrip") as MultiTripModel).trip_id)
        assertTrue((summary.getSerializableExtra("returnTrip") as MultiTripModel).trip_id.contains("NR106"))
        // The summary receives both live results: the departure's and the return's.
        assertEquals(2, (summary.getSerializableExtra("livelinkResults") as ArrayList<*>).size)

        // The summary found the departure trip gone: the return screen closes and the departure list drops it.
        shadowOf(back).receiveResult(summary, Activity.RESULT_OK, Intent().putExtra("RemoveDepartureTrips", true)
            .putExtra("UnavailableTrips", arrayListOf(departureTrip.trip_id)).putExtra("returnTrip", summary.getSerializableExtra("returnTrip")))
        idle()
        assertTrue(back.isFinishing)
        shadowOf(depart).receiveResult(returnIntent, Activity.RESULT_OK, shadowOf(back).resultIntent)
        idle()
        // The departure trip at the top is dropped: 6 trips become 5, and the next earliest trip
        // (9:20 am) moves to row 1.
        assertEquals(5, tripRows(depart).size)
        assertEquals("9:20 am", text(row(depart, 1), R.id.quaridex_departure_time))
    }

    @Test
    fun screenshotModeShowsTheSampleResultsAndOpensTheSampleSummary() {
        val intent = searchIntent("New York, NY, USA", "Boston, MA, USA").putExtra("isScreenshotMode", true)
        // Built without loaded(), because the list is filled from the bundled sample. The wait is
        // on the item count instead: 1 + 8 + 1.
        val results = open(intent)
        // assets/sample-psearch.json: 8 trips (the server would have given 6), no search timer.
        TestBackend.waitUntil { list(results).adapter!!.itemCount == 1 + 8 + 1 }
        assertEquals("Multiple carriers", text(row(results, 1), R.id.quaridex_carrier))
        row(results, 1).performClick()
        val summary = next(results)!!
        assertEquals(TripSummaryActivity::class.java.name, summary.component?.className)
        assertTrue(summary.getBooleanExtra("isScreenshotMode", false))
        // The summary gets the screenshot flag and no departure trip.
        assertNull(summary.getSerializableExtra("departureTrip"))
    }

    @Test
    fun routeWithoutTripsShowsTheNoResultsViewWhoseButtonsLeave() {
        val intent = searchIntent("Los Angeles, CA, USA", "Boston, MA, USA")
        // No trips exist between these cities, so the no-results view replaces the list.
        val results = loaded(open(intent))
        assertEquals(View.VISIBLE, vis(results, R.id.layout_no_results))
        assertEquals(View.GONE, vis(results, R.id.rvQuariDex))
        results.findViewById<View>(R.id.btn_go_back).performClick()
        assertTrue(results.isFinishing)

        // An unreachable server ends the same way; "try a new route" opens the car-rental search.
        server.stop()
        // The same intent is reopened after the server stops, and it also ends in the no-results
        // view.
        val again = loaded(open(intent))
        assertEquals(View.VISIBLE, vis(again, R.id.layout_no_results))
        again.findViewById<View>(R.id.btn_try_new_route).performClick()
        val ad = next(again)!!
        assertEquals(Intent.ACTION_VIEW, ad.action)
        assertEquals("cars.travelsite.example", ad.data?.host)
        // The view intent carries the origin city in its locName parameter, and the screen
        // finishes after starting it.
        assertEquals("Los Angeles", ad.data?.getQueryParameter("locName"))
        assertTrue(again.isFinishing)
    }

    @Test
    fun serverErrorShowsTheGenericAlertThatClosesTheScreen() {
        // Origin and destination in the same city: the server answers 400 with its error code.
        val results = search("New York, NY, USA", "Penn Station, New York, NY")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Something went wrong", shadowOf(dialog).title.toString())
        // The error path shows the alert instead of the no-results view. Its positive button
        // finishes the screen.
        assertEquals(View.GONE, vis(results, R.id.layout_no_results))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(results.isFinishing)
    }

    @Test
    fun expiredSearchSessionAsksToRefreshAndSearchesAgain() {
        val controller = Robolectric.buildActivity(QuariDexActivity::class.java,
            searchIntent("New York, NY, USA", "Boston, MA, USA")).setup()
        val results = loaded(controller.get())
        val main = shadowOf(Looper.getMainLooper())

        // The timer does not run while the screen is paused; resuming re-arms it with the time left.
        controller.pause()
        // 31 paused minutes bring no dialog. Then 30 running minutes do bring it, so time spent
        // paused is not counted toward expiry.
        main.idleFor(Duration.ofMinutes(31))
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        controller.resume()
        main.idleFor(Duration.ofMinutes(30))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Refresh your results?", shadowOf(dialog).title.toString())

        // "Yes" searches again (the list is cleared first): with the server gone it now finds nothing.
        server.stop()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs the new search that "Yes" posted. loaded then waits for its fetches, which
        // fail because the server is stopped.
        main.idle()
        loaded(results)
        assertEquals(View.VISIBLE, vis(results, R.id.layout_no_results))
    }

    @Test
    fun eachSortButtonOrdersTheTripsAndSummarisesItsBest() {
        // Departing 70 days ahead, past the 60-day point, so the advice row shows WAIT.
        val results = search("New York, NY, USA", "Washington, DC, USA", 70)
        // More than 60 days ahead the advice row says to wait.
        assertEquals("WAIT", text(row(results, 0), R.id.booking_advice_action_view))
        val bar = results.findViewById<ViewGroup>(R.id.filters_sorting_view_container)
        fun subtitle(i: Int) = text(bar.getChildAt(i), R.id.filters_sorting_button_subtitle)
        // Clicks sort button i, then maps each trip row to a triple of (price, departure minutes
        // after midnight, duration in minutes).
        fun sortBy(i: Int): List<Triple<Double, Int, Int>> {
            bar.getChildAt(i).performClick()
            idle()
            // The rental-car row goes back to the third trip place after every sort.
            assertNotNull(row(results, 3).findViewById(R.id.rental_car_container))
            return tripRows(results).map {
                Triple(price(text(it, R.id.quaridex_price)), clock(text(it, R.id.quaridex_departure_time)),
                    minutes(text(it, R.id.quaridex_duration)))
            }
        }

        // Cheapest starts highlighted (a tap on it then does nothing), so another order comes first.
        val earliest = sortBy(2)
        // Earliest sorts by departure time, with ties broken by price. Its subtitle shows the
        // first trip's time.
        assertEquals(earliest.sortedWith(compareBy({ it.second }, { it.first })), earliest)
        assertEquals(earliest.first().second, clock(subtitle(2)))

        val cheapest = sortBy(1)
        // Cheapest sorts by price, with ties broken by departure time. Its subtitle shows the
        // lowest price, and the recommended subtitle shows the trip count.
        assertEquals(cheapest.sortedWith(compareBy({ it.first }, { it.second })), cheapest)
        assertEquals(cheapest.first().first, price(subtitle(1)), 0.001)
        assertEquals("${cheapest.size} trips", subtitle(0))

        val latest = sortBy(3)
        // Latest sorts by departure time descending, with ties broken by price ascending.
        assertEquals(latest.sortedWith(compareByDescending<Triple<Double, Int, Int>> { it.second }.thenBy { it.first }), latest)
        assertEquals(latest.first().second, clock(subtitle(3)))

        val fastest = sortBy(4)
        // Fastest sorts by duration, with ties broken by departure time. Its subtitle shows the
        // shortest duration.
        assertEquals(fastest.sortedWith(compareBy({ it.third }, { it.second })), fastest)
        assertEquals(fastest.first().third, minutes(subtitle(4)))

        // Recommended follows the server's scores, which rank by price.
        val recommended = sortBy(0)
        // Only prices are compared, so trips with equal prices may appear in either order.
        assertEquals(cheapest.map { it.first }, recommended.map { it.first })
    }
}
