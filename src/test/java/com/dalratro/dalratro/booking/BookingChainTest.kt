package com.dalratro.dalratro.booking

import android.content.Intent
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking_native.ui.OrderCompleteActivity
import com.dalratro.dalratro.mytrips.room.BookingRoomDatabase
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import db.TripDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A one-way trip chosen on the results screen, booked natively and paid by card, to its confirmation. */
@RunWith(RobolectricTestRunner::class)
class BookingChainTest {

    private fun price(s: String) = s.replace(Regex("[^0-9.]"), "").toBigDecimal()

    @Test
    fun oneWayTripIsBookedFromTheResultsScreenToTheSavedConfirmation() {
        val server = BookingFlow.start()
        try {
            // Summary: the chosen leg, its carrier and stations, the fare from tripinfo, the live total.
            val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail")
            val shown = BookingFlow.shownTexts(summary.window.decorView)
            for (text in listOf("NorthRail", "Penn Station", "South Station", "1 traveler", "Price confirmed with the carrier")) {
                assertTrue("summary shows $text", shown.contains(text))
            }
            val seat = price(BookingFlow.text(summary, R.id.quaridex_price))
            assertEquals(seat, price(BookingFlow.text(summary, R.id.totalPrice)))
            summary.findViewById<View>(R.id.tripsummary_tripinfo_link).performClick()
            BookingFlow.idle()
            assertEquals("Flexible Coach", BookingFlow.text(summary, R.id.tripinfoFareTitle))
            assertTrue(BookingFlow.text(summary, R.id.tripinfoTerms).contains("NorthRail NR101"))
            summary.onBackPressed()

            // Booking form from book/form/combined: the quote (seat plus the carrier's fee) and its sections.
            val booking = BookingFlow.bookingForm(summary)
            val form = BookingFlow.shownTexts(booking.window.decorView)
            for (text in listOf("Passenger 1", "Contact information", "Billing", "NorthRail: New York to Boston", "Booking fee", "Add trip protection?")) {
                assertTrue("form shows $text", form.contains(text))
            }
            val total = seat.add("2.50".toBigDecimal())
            assertEquals(total, price(BookingFlow.text(booking, R.id.total_price)))
            assertEquals(total, price(BookingFlow.text(booking, R.id.totalPrice)))

            BookingFlow.fillForm(booking)
            BookingFlow.choose(booking.window.decorView, "Decline")
            val orders = server.orderCount()
            val payment = BookingFlow.pay(booking)
            assertTrue(BookingFlow.shownTexts(payment.window.decorView).contains("NorthRail - New York to Boston"))

            // book, book/status until confirmed, book/confirmation, then the order-complete screen.
            TestBackend.waitUntil(20_000) { shadowOf(payment).peekNextStartedActivity() != null }
            val completeIntent = shadowOf(payment).nextStartedActivity
            assertEquals(OrderCompleteActivity::class.java.name, completeIntent.component?.className)
            assertEquals(orders + 1, server.orderCount())
            val complete = Robolectric.buildActivity(OrderCompleteActivity::class.java, completeIntent).setup().get()
            BookingFlow.idle()
            assertTrue(BookingFlow.shownTexts(complete.window.decorView).contains("Your booking is with NorthRail."))
            assertNotNull(complete.findViewById(R.id.survey_title))

            // The booking is in the local trips database with the carrier's confirmation number
            // and, for an e-ticket, the ticket-number delivery method.
            val saved = TripDatabase(complete).allTrips.single()
            assertTrue(saved.confirmationNumber, saved.confirmationNumber.matches(Regex("NO-[A-Z0-9]{6}")))
            assertEquals(2, saved.tripSource)
            val dao = BookingRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).bookingDao()
            // Room answers only off the main thread, as My Trips reads it.
            TestBackend.waitUntil { java.util.concurrent.Executors.newSingleThreadExecutor().submit<Boolean> { dao.getTripRecord(1L, saved.confirmationNumber) != null }.get() }

            // Done leads to My Trips, told that a booking was just completed.
            complete.findViewById<View>(R.id.doneButton).performClick()
            val started = generateSequence { shadowOf(complete).nextStartedActivity }.toList()
            val myTrips: Intent = started.single { it.component?.className == MyTripsActivity::class.java.name }
            assertTrue(myTrips.getBooleanExtra("booking_completed", false))
        } finally {
            server.stop()
        }
    }
}
