/*
 * Opens an item's details from the upcoming My Trips list. A server order opens
 * MyTripDetailsNewActivity with the order as a serializable extra, while a trip saved in the local
 * TripDatabase opens MyTripDetailsOldActivity. Each test rebuilds the details screen from the
 * exact intent the list started, then checks the shown fields, and for orders also the directions
 * and calendar intents.
 */
package com.dalratro.dalratro.mytrips

import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.model.tix.trips.OrderModel
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.openMyTrips
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.upcomingList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.visibleTexts
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitFor
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitForRows
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsNewActivity
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsOldActivity
import db.TripDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trips.Trip

/** A list row opens the order's details, a saved trip opens the legacy details. */
@RunWith(RobolectricTestRunner::class)
class MyTripDetailsTest : WithServer() {

    @Test
    fun tappingAnOrderOpensItsDetails() {
        val myTrips = openMyTrips()
        // Two rows each side: one order plus the closing notice row.
        waitForRows(myTrips, upcoming = 2, past = 2)
        // Position 0 is the order, and the click goes to its container view.
        upcomingList(myTrips).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()

        val intent = shadowOf(myTrips).nextStartedActivity
        assertEquals(MyTripDetailsNewActivity::class.java.name, intent.component?.className)
        val order = intent.getSerializableExtra("order") as OrderModel
        // Building from the captured intent gives the screen the same extras the list sent.
        val details = Robolectric.buildActivity(MyTripDetailsNewActivity::class.java, intent).setup().get()

        val trip = order.firstTrip!!
        val texts = visibleTexts(details.findViewById(R.id.ll_legs))
        // In the legs section the carrier name is the first visible text.
        assertEquals(trip.carrierName, texts[0])
        assertTrue(texts.toString(), texts.any { it.startsWith(trip.departStation.name) && it.endsWith("Boston") })
        assertTrue(texts.toString(), texts.any { it.startsWith(trip.arriveStation.name) && it.endsWith("New York") })
        // Alice's two seats: each traveller with the confirmation number.
        val travelers = visibleTexts(details.findViewById(R.id.ll_travelers))
        assertEquals(2, travelers.size)
        // Each traveller line is the name, a colon and a non-empty confirmation number.
        assertTrue(travelers[0], travelers[0].startsWith("Alice Walker: ") && travelers[0].length > "Alice Walker: ".length)
        // Only the whole-number part is compared, so the decimal format does not matter. For
        // example, 45.50 is checked as "45".
        assertTrue(details.findViewById<TextView>(R.id.tv_total_price).text.contains(trip.totalCharge.amount.toPlainString().substringBefore('.')))
        assertEquals("Order " + order.confirmation_id, details.findViewById<TextView>(R.id.tv_order_number).text.toString())
        // Ten days ahead the trip can still be cancelled.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.tv_cancel_trip).visibility)
        // The status line is hidden while the trip can still be cancelled.
        assertEquals(View.GONE, details.findViewById<View>(R.id.tv_order_status).visibility)

        // Directions: from the departure station to the arrival station in the maps app.
        details.findViewById<View>(R.id.tv_leg_directions).performClick()
        val maps = shadowOf(details).nextStartedActivity
        // Directions open a maps web URL that starts with the departure address.
        assertTrue(maps.dataString, maps.dataString!!.startsWith("http://maps.google.com/maps?saddr="))
        // The calendar entry.
        details.findViewById<View>(R.id.tv_add_to_calendar).performClick()
        val calendar = shadowOf(details).nextStartedActivity
        // The departure time is stored in seconds, and the calendar's beginTime is in
        // milliseconds, hence ×1000.
        assertEquals(trip.departDateTimeUTC * 1000, calendar.getLongExtra("beginTime", 0))
    }

    @Test
    fun tappingASavedTripOpensItsDetails() {
        // Saved trips keep times in epoch seconds.
        val now = System.currentTimeMillis() / 1000
        val trip = Trip()
        trip.departCity = "Dallas"; trip.arriveCity = "Chicago"; trip.carrier = "TMX"
        trip.departName = "509 E Jefferson Blvd"; trip.arriveName = "2141 S California Ave"
        // The trip departs 86400 s (one day) ahead and arrives 5 × 3600 s later.
        trip.departTime = now + 86400; trip.arriveTime = now + 86400 + 5 * 3600
        trip.confirmationNumber = "TMX-777"; trip.seats = 2; trip.price = 57.5
        TripDatabase(RuntimeEnvironment.getApplication()).insert(trip)

        // Signed out, so the list holds only the saved trip and the notice.
        val myTrips = openMyTrips(signIn = false)
        waitFor("saved trip") { MyTripsTestSupport.rowCount(upcomingList(myTrips)) == 2 }
        upcomingList(myTrips).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()

        val intent = shadowOf(myTrips).nextStartedActivity
        assertEquals(MyTripDetailsOldActivity::class.java.name, intent.component?.className)
        // Saved trips travel under "dbOrder", not "order".
        assertEquals("TMX-777", (intent.getSerializableExtra("dbOrder") as Trip).confirmationNumber)
        val details = Robolectric.buildActivity(MyTripDetailsOldActivity::class.java, intent).setup().get()
        assertEquals("Dallas to Chicago", details.findViewById<TextView>(R.id.tv_route).text.toString())
        assertEquals("509 E Jefferson Blvd", details.findViewById<TextView>(R.id.tv_depart_station).text.toString())
        assertEquals("Confirmation number: TMX-777", details.findViewById<TextView>(R.id.tv_confirmation_number).text.toString())
        assertEquals("2 seats", details.findViewById<TextView>(R.id.tv_seats).text.toString())
        // A price of 57.5 is shown with two decimals.
        assertTrue(details.findViewById<TextView>(R.id.tv_total_price).text.contains("57.50"))
    }
}
