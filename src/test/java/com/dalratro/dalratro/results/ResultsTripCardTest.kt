package com.dalratro.dalratro.results

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.results.ResultsFlow.text
import com.dalratro.dalratro.routeinformation.ui.RouteInformationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer

/** Issue 5, job 5: trip card details, amenities, nearby sheet, maps, directions, route information. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ResultsTripCardTest {
    private lateinit var server: ApiServer

    @Before fun start() { server = TestBackend.start() }
    @After fun stop() { server.stop() }

    @Test
    fun transferTripExpandsToLegsAndConnectionWithAmenitiesMapsAndRouteInformation() {
        val results = ResultsFlow.search("New York, NY, USA", "Washington, DC, USA")
        val card = ResultsFlow.tripRows(results).first { text(it, R.id.quaridex_direct_trip_pill) == "1 transfer" }
        val expanded = card.findViewById<View>(R.id.expanded_search_card)
        assertEquals(View.GONE, expanded.visibility)
        card.findViewById<View>(R.id.quaridex_details_pill).performClick()
        ResultsFlow.idle()
        assertEquals(View.VISIBLE, expanded.visibility)
        val legs = card.findViewById<ViewGroup>(R.id.expanded_search_card_trip)
        assertEquals(3, legs.childCount)
        val (first, connection, second) = (0..2).map { legs.getChildAt(it) }
        assertEquals(text(card, R.id.quaridex_origin_station), text(first, R.id.tv_station_dep))
        assertEquals(text(card, R.id.quaridex_destination_station), text(second, R.id.tv_station_arr))
        assertTrue(text(connection, R.id.tv_connection).isNotEmpty())

        // Amenities sheet for the first leg: a row per feature of its carrier.
        val sheet = results.findViewById<View>(R.id.amenitiesView)
        first.findViewById<View>(R.id.amenities).performClick()
        ResultsFlow.idle()
        assertTrue(sheet.isShown)
        assertTrue(sheet.findViewById<View>(R.id.wifi_layout).isShown)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.movie_layout).visibility)
        sheet.findViewById<View>(R.id.close_button).performClick()
        TestBackend.waitUntil { !sheet.isShown }

        // A station pin opens the station in maps; the connection's icon asks for directions.
        first.findViewById<View>(R.id.ai_directions_dep).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Leaving Dalratro to show the station on a map" }
        val map = ResultsFlow.next(results)!!
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertTrue(map.dataString!!.contains(text(first, R.id.tv_station_dep)))
        connection.findViewById<View>(R.id.ai_directions).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Leaving Dalratro to show directions on a map" }
        assertTrue(ResultsFlow.next(results)!!.dataString!!.contains("saddr="))

        // The leg's route pill opens route information, which loads the leg's stops from the server.
        first.findViewById<View>(R.id.route_info).performClick()
        val route = ResultsFlow.next(results)!!
        assertEquals(RouteInformationActivity::class.java.name, route.component?.className)
        val info = Robolectric.buildActivity(RouteInformationActivity::class.java, route).setup().get()
        val table = info.findViewById<RecyclerView>(R.id.rv_activity_route_information)
        TestBackend.waitUntil { table.adapter != null }
        assertEquals(View.GONE, info.findViewById<View>(R.id.loading_container).visibility)
        val cells = ResultsFlow.views(table).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        for (id in listOf(R.id.tv_location_dep, R.id.tv_depart_time, R.id.tv_location_arr, R.id.tv_time_arr))
            assertTrue(cells.contains(text(first, id)))

        // Collapsing hides the legs again.
        card.findViewById<View>(R.id.quaridex_details_pill).performClick()
        assertEquals(View.GONE, expanded.visibility)
    }

    @Test
    fun tripFromAnotherStationThanTheOneSearchedOffersTheNearbySheet() {
        val results = ResultsFlow.search("Penn Station, New York, NY", "Washington, DC, USA")
        val rows = ResultsFlow.tripRows(results)
        val penn = rows.first { text(it, R.id.quaridex_origin_station) == "Penn Station" }
        assertEquals(View.GONE, penn.findViewById<View>(R.id.quaridex_origin_city_group).visibility)
        val nearby = rows.first { text(it, R.id.quaridex_origin_station) == "Port Authority Bus Terminal" }
        val sheet = results.findViewById<View>(R.id.nearbyPlacesView)
        assertEquals(false, sheet.isShown)
        nearby.findViewById<View>(R.id.quaridex_origin_city_group).performClick()
        ResultsFlow.idle()
        assertTrue(sheet.isShown)
        sheet.findViewById<View>(R.id.nearbyPlacesCloseButton).performClick()
        TestBackend.waitUntil { !sheet.isShown }
    }
}
