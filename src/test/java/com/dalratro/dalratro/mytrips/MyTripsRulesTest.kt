/*
 * Pins down two rules with orders added to the test server. The first is how trips split between
 * the upcoming and past tabs and how each tab is ordered. The second is that only refundable
 * orders show a cancel control, with the fee in its confirmation. Rows are matched by their first
 * visible text, the date label, which day builds in the same format and time zone the list uses.
 * Order positions depend on the server's default order, which the assertions place 10 days ahead
 * and 20 days back.
 */
package com.dalratro.dalratro.mytrips

import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.openMyTrips
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.pastList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.rowCount
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.rowTexts
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.upcomingList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitFor
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitForRows
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsNewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ServerOrders
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The rules the list and the cancellation rest on: the upcoming/past split and order, and who may cancel. */
@RunWith(RobolectricTestRunner::class)
class MyTripsRulesTest : WithServer() {

    /** The list's date label of a BlueCoach/NorthRail trip departing n days from today (Eastern time). */
    private fun day(n: Long): String =
        LocalDate.now(ZoneId.of("America/New_York")).plusDays(n).format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))

    @Test
    fun upcomingTripsSoonestFirstPastTripsLatestFirst() {
        // The fifth argument is the departure offset in days, as day(20), day(3) and day(-5) below
        // show. These orders join the default upcoming one at day 10 and past one at day -20.
        ServerOrders.add(server, "u-alice", "BOS", "NYA", "BC13", 20, 1)
        ServerOrders.add(server, "u-alice", "BOS", "NYA", "BC13", 3, 1)
        ServerOrders.add(server, "u-alice", "NYP", "BOS", "NR101", -5, 1)
        val myTrips = openMyTrips()
        // Four upcoming rows are three trips plus the trailing row; three past rows are two trips
        // plus it.
        waitForRows(myTrips, upcoming = 4, past = 3)

        val upcoming = upcomingList(myTrips)
        // Expected upcoming order is 3, 10, 20 days out, soonest first. Only each row's first text
        // is compared.
        assertEquals(listOf(day(3), day(10), day(20)), (0..2).map { rowTexts(upcoming, it)[0] })
        val past = pastList(myTrips)
        // Past order is -5 then -20 days, the latest first.
        assertEquals(listOf(day(-5), day(-20)), (0..1).map { rowTexts(past, it)[0] })
    }

    @Test
    fun onlyRefundableOrdersOfferCancellationWithTheirFee() {
        // Pacific Line trips are not refundable.
        ServerOrders.add(server, "u-alice", "LAU", "LVS", "PL3", 30, 1)
        val myTrips = openMyTrips()
        // Three upcoming rows are the default trip 10 days out, the added one 30 days out and the
        // trailing row. The refundable default therefore stays at position 0.
        waitForRows(myTrips, upcoming = 3, past = 2)

        // Each call taps a row and builds the details from the intent My Trips started.
        // nextStartedActivity removes that intent from the queue, so the second call reads its
        // own.
        fun details(position: Int): MyTripDetailsNewActivity {
            upcomingList(myTrips).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.container).performClick()
            return Robolectric.buildActivity(MyTripDetailsNewActivity::class.java, shadowOf(myTrips).nextStartedActivity).setup().get()
        }

        val blueCoach = details(0)
        assertEquals(View.VISIBLE, blueCoach.findViewById<View>(R.id.tv_cancel_trip).visibility)
        blueCoach.findViewById<View>(R.id.tv_cancel_trip).performClick()
        waitFor("confirmation") { blueCoach.findViewById<View>(R.id.cv_backdrop).visibility == View.VISIBLE }
        assertEquals("Do you want to cancel your BlueCoach trip? The carrier keeps a cancellation fee of $3.00; the rest is refunded.",
            blueCoach.findViewById<TextView>(R.id.tv_confirmation).text.toString())

        val pacific = details(1)
        assertEquals("Pacific Line", pacific.findViewById<TextView>(R.id.tv_leg_carrier).text.toString())
        // The non-refundable order hides the cancel control entirely (GONE) rather than only
        // disabling it.
        assertEquals(View.GONE, pacific.findViewById<View>(R.id.tv_cancel_trip).visibility)
    }
}
