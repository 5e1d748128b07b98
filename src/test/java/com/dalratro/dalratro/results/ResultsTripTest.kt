/*
 * Tests a single trip card and the live availability check that runs when a card is tapped. The
 * card tests expand the details, open the amenities and nearby sheets, and follow the intents for
 * maps and route information. The live-check tests shift the server's clock with serverDaysLater
 * before selecting, so the same searched trip comes back pricier, cheaper or already departed. The
 * modal's panels (confirming, price up, not available, error) are read through isShown, and next()
 * tells whether a summary screen was started.
 */
package com.dalratro.dalratro.results

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.routeinformation.ui.RouteInformationActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import java.time.Clock
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Trip card details, nearby, amenities, maps, route information; the live check and its states. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsTripTest : WithServer() {
    @Test
    fun transferTripExpandsToLegsAndConnectionWithAmenitiesMapsAndRouteInformation() {
        val results = search("New York, NY, USA", "Washington, DC, USA")
        // Picks the first card with exactly one transfer; the New York to Washington search
        // includes one.
        val card = tripRows(results).first { text(it, R.id.quaridex_direct_trip_pill) == "1 transfer" }
        val expanded = card.findViewById<View>(R.id.expanded_search_card)
        assertEquals(View.GONE, expanded.visibility)
        card.findViewById<View>(R.id.quaridex_details_pill).performClick()
        assertEquals(View.VISIBLE, expanded.visibility)
        val legs = card.findViewById<ViewGroup>(R.id.expanded_search_card_trip)
        // One transfer gives three children: the first leg, the connection, and the second leg.
        assertEquals(3, legs.childCount)
        val (first, connection, second) = (0..2).map { legs.getChildAt(it) }
        // The first leg starts at the card's origin station and the second leg ends at its
        // destination station.
        assertEquals(text(card, R.id.quaridex_origin_station), text(first, R.id.tv_station_dep))
        assertEquals(text(card, R.id.quaridex_destination_station), text(second, R.id.tv_station_arr))
        assertTrue(text(connection, R.id.tv_connection).isNotEmpty())

        // Amenities sheet for the first leg: a row per feature of its carrier.
        val sheet = results.findViewById<View>(R.id.amenitiesView)
        first.findViewById<View>(R.id.amenities).performClick()
        idle()
        assertTrue(sheet.isShown)
        // This leg's carrier lists wifi but not movies, so only the wifi row is shown.
        assertTrue(sheet.findViewById<View>(R.id.wifi_layout).isShown)
        assertEquals(View.GONE, vis(sheet, R.id.movie_layout))
        sheet.findViewById<View>(R.id.close_button).performClick()
        // The sheet does not hide at once after the click, so the test polls for it.
        TestBackend.waitUntil { !sheet.isShown }

        // A station pin opens the station in maps; the connection's icon asks for directions.
        first.findViewById<View>(R.id.ai_directions_dep).performClick()
        // A toast comes first. The map intent's data then contains the station name shown on the
        // leg.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Leaving Dalratro to show the station on a map" }
        val map = next(results)!!
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertTrue(map.dataString!!.contains(text(first, R.id.tv_station_dep)))
        connection.findViewById<View>(R.id.ai_directions).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Leaving Dalratro to show directions on a map" }
        // The connection's intent is a directions query whose data includes a saddr= parameter.
        assertTrue(next(results)!!.dataString!!.contains("saddr="))

        // The leg's route pill opens route information, which loads the leg's stops from the server.
        first.findViewById<View>(R.id.route_info).performClick()
        val route = next(results)!!
        assertEquals(RouteInformationActivity::class.java.name, route.component?.className)
        val info = Robolectric.buildActivity(RouteInformationActivity::class.java, route).setup().get()
        val table = info.findViewById<RecyclerView>(R.id.rv_activity_route_information)
        // The stops load asynchronously, and the adapter is set only once they arrive.
        TestBackend.waitUntil { table.adapter != null }
        assertEquals(View.GONE, vis(info, R.id.loading_container))
        // Collects every TextView's text in the table, so each of the leg's four fields (both
        // stations and both times) must appear somewhere in it.
        val cells = views(table).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        for (id in listOf(R.id.tv_location_dep, R.id.tv_depart_time, R.id.tv_location_arr, R.id.tv_time_arr))
            assertTrue(cells.contains(text(first, id)))

        // Collapsing hides the legs again.
        card.findViewById<View>(R.id.quaridex_details_pill).performClick()
        assertEquals(View.GONE, expanded.visibility)
    }

    @Test
    fun tripFromAnotherStationThanTheOneSearchedOffersTheNearbySheet() {
        val results = search("Penn Station, New York, NY", "Washington, DC, USA")
        val rows = tripRows(results)
        val penn = rows.first { text(it, R.id.quaridex_origin_station) == "Penn Station" }
        // The origin city group is hidden when the trip leaves from the station that was searched.
        // It is shown, and can be tapped, for a trip from another station.
        assertEquals(View.GONE, vis(penn, R.id.quaridex_origin_city_group))
        val nearby = rows.first { text(it, R.id.quaridex_origin_station) == "Port Authority Bus Terminal" }
        val sheet = results.findViewById<View>(R.id.nearbyPlacesView)
        assertEquals(false, sheet.isShown)
        nearby.findViewById<View>(R.id.quaridex_origin_city_group).performClick()
        idle()
        assertTrue(sheet.isShown)
        sheet.findViewById<View>(R.id.nearbyPlacesCloseButton).performClick()
        TestBackend.waitUntil { !sheet.isShown }
    }

    /**
     * isShown is false if the view or any of its ancestors is hidden.
     */
    private fun shown(a: QuariDexActivity, id: Int) = a.findViewById<View>(id).isShown

    /** Moves the server's "now" (fares rise as departure nears; a departed trip is unavailable). */
    private fun serverDaysLater(days: Long) = server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(days)))

    @Test
    fun availableTripOpensTheSummaryWithTheLiveResults() {
        val results = search("New York, NY, USA", "Boston, MA, USA")
        select(results, 1)
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        val summary = next(results)!!
        assertEquals(TripSummaryActivity::class.java.name, summary.component?.className)
        val trip = summary.getSerializableExtra("departureTrip") as MultiTripModel
        val live = summary.getSerializableExtra("livelinkResults") as ArrayList<LinkResponseModel>
        // The single live result's id equals the selected trip's id.
        assertEquals(trip.trip_id, live.single().result.op.id)
        assertNull(summary.getSerializableExtra("returnTrip"))
        assertFalse(summary.getBooleanExtra("priceWentDown", true))
        // %tF formats the date as year-month-day, here the date 10 days ahead.
        assertEquals(daysAhead(10).let { String.format("%tF", it) }, summary.getStringExtra("departureDate"))
    }

    @Test
    fun priceRiseAsksTheUserWhoMayCancelOrContinue() {
        val results = search("New York, NY, USA", "Boston, MA, USA", 8)
        val listed = price(text(row(results, 1), R.id.quaridex_price))
        // The server now sees the 8-day trip as 5 days away, so its live fare is higher than the
        // listed one.
        serverDaysLater(3)
        select(results, 1)
        assertTrue(shown(results, R.id.priceUpLayout))
        val live = price(text(results, R.id.priceUpText))
        assertTrue(live > listed)
        // The change text shows the old price to two decimals.
        assertTrue(text(results, R.id.priceChangeText).contains(String.format("%.2f", listed)))
        // The card now shows the live price.
        assertEquals(live, price(text(row(results, 1), R.id.quaridex_price)), 0.001)

        results.findViewById<View>(R.id.priceUpCancelButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        // Cancel closes the modal without starting a screen. Selecting again and pressing Continue
        // opens the summary.
        assertNull(next(results))

        select(results, 1)
        results.findViewById<View>(R.id.priceUpContinueButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertEquals(TripSummaryActivity::class.java.name, next(results)!!.component?.className)
    }

    @Test
    fun priceDropGoesStraightOnAndTellsTheSummary() {
        val results = search("New York, NY, USA", "Boston, MA, USA", 5)
        // The server now sees the 5-day trip as 8 days away, so the fare is lower. No prompt
        // appears, and the summary is told priceWentDown is true.
        serverDaysLater(-3)
        select(results, 1)
        val summary = next(results)!!
        assertTrue(summary.getBooleanExtra("priceWentDown", false))
    }

    @Test
    fun departedTripIsNotAvailableAndLeavesTheList() {
        val results = search("New York, NY, USA", "Boston, MA, USA", 2)
        val first = text(row(results, 1), R.id.quaridex_departure_time)
        // The server now sees the 2-day trip as already departed.
        serverDaysLater(4)
        select(results, 1)
        assertTrue(shown(results, R.id.notAvailableLayout))
        results.findViewById<View>(R.id.notAvailableButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(next(results))
        // Dismissing the panel removes that trip from the list: 6 become 5, and its departure time
        // no longer appears.
        assertEquals(5, tripRows(results).size)
        assertTrue(tripRows(results).none { text(it, R.id.quaridex_departure_time) == first })
    }

    @Test
    fun unreachableServerShowsTheErrorPanelAndClosingMidCheckDeliversNothing() {
        val results = search("New York, NY, USA", "Boston, MA, USA")
        // Closing the modal while it confirms cancels the check: no result, no new screen.
        row(results, 1).performClick()
        idle()
        assertTrue(shown(results, R.id.confirmingLayout))
        results.findViewById<View>(R.id.livelinkCloseButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        // Waiting past the modal's 3 s minimum gives any late answer time to arrive. Nothing may
        // show or start afterward.
        Thread.sleep(3500)
        idle()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(next(results))

        server.stop()
        select(results, 1)
        // With the server stopped, the check ends on the error panel. Its button closes the modal
        // without starting a screen.
        assertTrue(shown(results, R.id.errorLayout))
        results.findViewById<View>(R.id.errorButton).performClick()
        assertFalse(shown(results, R.id.livelink_modal_overlay))
        assertNull(next(results))
    }
}
