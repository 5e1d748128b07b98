package com.dalratro.dalratro.booking

import android.view.View
import com.dalratro.dalratro.DalratroApplication
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking.BookingFlow.assertShows
import com.dalratro.dalratro.booking.BookingFlow.price
import com.dalratro.dalratro.booking.BookingFlow.text
import com.dalratro.dalratro.booking_native.ui.OrderCompleteActivity
import com.dalratro.dalratro.mytrips.room.BookingRoomDatabase
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.tripsummary.view.TripinfoView
import db.TripDatabase
import survey.SurveyFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** A one-way trip chosen on the results screen, booked natively and paid by card, to its saved confirmation. */
class BookingChainTest : WithServer() {

    @Test
    fun oneWayTripIsBookedFromTheResultsScreenToTheSavedConfirmation() {
        // Summary: the chosen leg, its carrier and stations, the fare from tripinfo, the live total.
        val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail")
        assertShows(summary.window.decorView, "NorthRail", "Penn Station", "South Station", "1 traveler", "Price confirmed with the carrier")
        val seat = price(text(summary, R.id.quaridex_price))
        assertEquals(seat, price(text(summary, R.id.totalPrice)))
        // An answer without the trip (the server's error for an unknown one) leaves the details hidden.
        val details = summary.findViewById<TripinfoView>(R.id.tripinfoRoot)
        val unknown = JSONObject().put("trip_ids", JSONArray().put("NOPE"))
        details.showTripinfo("NOPE", (summary.application as DalratroApplication).clientAPIManager.getTripInfo(unknown))
        assertEquals(View.GONE, details.visibility)
        summary.findViewById<View>(R.id.tripsummary_tripinfo_link).performClick()
        TestBackend.idle()
        assertEquals("Flexible Coach", text(summary, R.id.tripinfoFareTitle))
        assertTrue(text(summary, R.id.tripinfoTerms).contains("NorthRail NR101"))
        summary.onBackPressed()

        // Booking form from book/form/combined: its sections and the quote (seat plus the carrier's fee).
        val booking = BookingFlow.bookingForm(summary)
        assertShows(booking.window.decorView, "Passenger 1", "Contact information", "Billing", "NorthRail: New York to Boston", "Booking fee", "Add trip protection?")
        val total = seat.add("2.50".toBigDecimal())
        assertEquals(total, price(text(booking, R.id.total_price)))
        assertEquals(total, price(text(booking, R.id.totalPrice)))

        BookingFlow.fillForm(booking)
        BookingFlow.option(booking.window.decorView, "Decline")
        val orders = server.orderCount()
        val payment = BookingFlow.pay(booking)
        assertShows(payment.window.decorView, "NorthRail - New York to Boston")

        // book, book/status until confirmed, book/confirmation, then the order-complete screen.
        TestBackend.waitUntil { shadowOf(payment).peekNextStartedActivity() != null }
        val completed = shadowOf(payment).nextStartedActivity
        assertEquals(OrderCompleteActivity::class.java.name, completed.component?.className)
        val controller = Robolectric.buildActivity(OrderCompleteActivity::class.java, completed).setup()
        val complete = controller.get()
        assertEquals(orders + 1, server.orderCount())
        TestBackend.idle()
        assertShows(complete.window.decorView, "Your booking is with NorthRail.", "How likely are you to recommend us to a friend?")

        // Saved in the trips database with the carrier's confirmation number and, for an e-ticket,
        // the ticket-number delivery; and in Room (read off the main thread, as My Trips does).
        val saved = TripDatabase(complete).allTrips.single()
        assertTrue(saved.confirmationNumber, saved.confirmationNumber.matches(Regex("NO-[A-Z0-9]{6}")))
        assertEquals(2, saved.tripSource)
        val dao = BookingRoomDatabase.getDatabase(complete).bookingDao()
        TestBackend.waitUntil { Executors.newSingleThreadExecutor().submit<Boolean> { dao.getTripRecord(1L, saved.confirmationNumber) != null }.get() }

        // Turning the screen saves nothing again and keeps a single survey.
        val turned = controller.recreate().get()
        TestBackend.idle()
        assertEquals(1, TripDatabase(turned).allTrips.size)
        assertEquals(1, turned.supportFragmentManager.fragments.count { it is SurveyFragment })

        // Done leads to My Trips, told that a booking was just completed.
        turned.findViewById<View>(R.id.doneButton).performClick()
        val myTrips = generateSequence { shadowOf(turned).nextStartedActivity }.single { it.component?.className == MyTripsActivity::class.java.name }
        assertTrue(myTrips.getBooleanExtra("booking_completed", false))
    }
}
