/*
 * Covers the My Trips list reached from the drawer. A signed-in user's server orders are split
 * into upcoming and past lists, each ending in a contact-carrier notice. Past orders are fetched
 * page by page as the list is scrolled. The first page is cached for offline use, and a corrupt
 * cache is ignored. Signed out, the list shows trips from the local databases, and an empty tab
 * offers a search. The helpers from MyTripsTestSupport open the activity and wait for rows,
 * because the lists fill asynchronously.
 */
package com.dalratro.dalratro.mytrips

import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cache.TripsCache
import booking.TripRecord
import com.dalratro.dalratro.R
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.openMyTrips
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.pastList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.pager
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.rowCount
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.rowTexts
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.upcomingList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitFor
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitForRows
import com.dalratro.dalratro.mytrips.room.BookingRoomDatabase
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import db.TripDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ServerOrders
import trips.Trip
import java.io.File

/** The My Trips list from the drawer (server orders, paging, cache, saved trips, empty state). */
@RunWith(RobolectricTestRunner::class)
class MyTripsListTest : WithServer() {

    @Test
    fun signedInUserSeesUpcomingAndPastOrders() {
        val myTrips = openMyTrips()
        waitForRows(myTrips, upcoming = 2, past = 2)

        // Alice's trip in ten days is upcoming, her trip twenty days ago is past; each list ends
        // with the contact-carrier notice.
        val upcoming = upcomingList(myTrips)
        assertEquals(2, rowCount(upcoming))
        // The row's first text is skipped, and the next two are departure and arrival cities.
        assertEquals(listOf("Boston", "New York"), rowTexts(upcoming, 0).drop(1))
        // The notice row has a single text.
        assertTrue(rowTexts(upcoming, 1).single().startsWith("Can't find a trip?"))
        val past = pastList(myTrips)
        assertEquals(2, rowCount(past))
        assertEquals(listOf("New York", "Boston"), rowTexts(past, 0).drop(1))
        assertEquals("My Trips", myTrips.findViewById<TextView>(R.id.toolbarTitle).text.toString())
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnce() {
        // Twelve more past trips: the server sends ten orders a page.
        ServerOrders.add(server, "u-alice", "NYP", "BOS", "NR101", -21, 12)
        val myTrips = openMyTrips()
        waitFor("first page") { rowCount(upcomingList(myTrips)) == 2 && rowCount(pastList(myTrips)) >= 10 }
        val past = pastList(myTrips)
        // Row 1 of the upcoming list is known to be the notice, so its view type identifies notice
        // rows.
        val noticeRow = upcomingList(myTrips).adapter!!.getItemViewType(1)
        // The first page has ten orders (one upcoming); the past list ends in the loading row
        // until paging reaches an empty page, then in the notice.
        waitFor("end of the list") {
            // Scrolling to the last row on each retry requests the next page until an empty page
            // ends paging.
            past.scrollToPosition(rowCount(past) - 1)
            past.adapter!!.getItemViewType(rowCount(past) - 1) == noticeRow
        }
        // Worked count: one original past order plus twelve added gives 13 orders, and the notice
        // brings the total to 14. Duplicates from a repeated page load would raise the total.
        assertEquals("13 past orders, each once, and the notice", 14, rowCount(past))
        assertEquals(2, rowCount(upcomingList(myTrips)))
    }

    @Test
    fun offlineShowsTheCachedFirstPage() {
        val first = openMyTrips()
        waitForRows(first, upcoming = 2, past = 2)
        // The cache is written in the background after the first load.
        waitFor("cache written") { TripsCache.readCache(first) != null }

        server.stop()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With the server stopped and no active network, the new activity can only show the cached
        // page.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(MyTripsActivity::class.java).setup().get()
        waitForRows(offline, upcoming = 2, past = 2)

        assertEquals(listOf("Boston", "New York"), rowTexts(upcomingList(offline), 0).drop(1))
        assertEquals(listOf("New York", "Boston"), rowTexts(pastList(offline), 0).drop(1))

        // A cache file cut short by an interrupted write counts as no cache.
        File(offline.cacheDir, "mytrips/tixmytrips.cache").writeText("{\"result\":{\"orders\":[")
        Robolectric.buildActivity(MyTripsActivity::class.java).setup()
        // readCache gives null for the truncated file.
        assertNull(TripsCache.readCache(offline))
    }

    @Test
    fun signedOutShowsSavedTripsAndTheEmptyStateSearches() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis() / 1000
        val trip = Trip()
        trip.departCity = "Dallas"; trip.arriveCity = "Chicago"; trip.carrier = "TMX"
        // The trip departs two days ahead and takes five hours.
        trip.departTime = now + 2 * 86400; trip.arriveTime = now + 2 * 86400 + 5 * 3600
        trip.departOffset = -6.0; trip.arriveOffset = -6.0; trip.confirmationNumber = "TMX-123"
        // insert returns the row id, which the Room record reuses.
        val id = TripDatabase(app).insert(trip)
        // The booking's Room record (same row id) tells the vehicle.
        val dao = BookingRoomDatabase.getDatabase(app).bookingDao()
        // Room rejects queries on the main thread by default, so the insert runs on its own thread
        // and join waits for it.
        Thread {
            dao.insert(TripRecord(id, "TMX-123", now, 0, trip.departTime, -6.0, "Dallas", "Chicago", "a,b,TMX",
                "{\"result\":{\"op\":{\"data\":{\"vehicle_types\":[\"flight\"]}}}}", null))
        }.apply { start(); join() }

        val myTrips = openMyTrips(signIn = false)
        // past = 0 means the past tab shows its empty state instead of a list.
        waitForRows(myTrips, upcoming = 2, past = 0)

        val upcoming = upcomingList(myTrips)
        assertEquals(2, rowCount(upcoming))
        assertEquals(listOf("Dallas", "Chicago"), rowTexts(upcoming, 0).drop(1))

        // No past trips: the empty state, whose button goes to the search.
        val pastTab = pager(myTrips).getPastView()!!
        assertEquals("You have no past trips yet.", pastTab.findViewById<TextView>(R.id.empty_trips_message).text.toString())
        pastTab.findViewById<View>(R.id.search_button).performClick()
        val search = shadowOf(myTrips).nextStartedActivity
        assertEquals(SearchActivityKt::class.java.name, search.component?.className)
        // The search is opened with "navdrawer_switch", and My Trips finishes instead of staying
        // behind it.
        assertTrue(search.getBooleanExtra("navdrawer_switch", false))
        assertTrue(myTrips.isFinishing)
    }
}
