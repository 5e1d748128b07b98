/*
 * Tests of the trip summary screen against the test server: each builds a summary from a
 * results-screen choice, a canned flow or a screenshot-mode intent, then reads its cards, total,
 * status line and dialogs. Traveller changes go through the seat picker, and each change starts a
 * live check whose answer arrives asynchronously, so changeTravelers waits for the progress view
 * to hide before any assertion. Shifting the server's clock between checks is what makes the
 * carrier's price rise, fall or the trip disappear.
 */
package com.dalratro.dalratro.booking

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking.BookingFlow.assertShows
import com.dalratro.dalratro.booking.BookingFlow.price
import com.dalratro.dalratro.booking.BookingFlow.text
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.results.search
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Clock
import java.time.Duration

/** The trip summary between the results screen and booking. */
class TripSummaryTest : WithServer() {

    /**
     * Parsed through price so totals compare as BigDecimal; assertEquals then relies on
     * BigDecimal.equals, which also compares scale, so both sides must come from the same parser.
     */
    private fun total(summary: Activity) = price(text(summary, R.id.totalPrice))

    private fun status(summary: Activity) = text(summary, R.id.tripsummary_status)

    /**
     * The cast throws if no alert dialog has been shown yet, so call this only after an expected
     * error.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** The seat picker: [plus] taps on the travellers' plus (minus when negative), done, then the live check. */
    private fun changeTravelers(summary: TripSummaryActivity, plus: Int) {
        summary.findViewById<View>(R.id.tripsummary_travelers).performClick()
        // plus = 0 taps nothing but still presses done and waits for a check.
        repeat(Math.abs(plus)) { summary.findViewById<View>(if (plus > 0) R.id.travelersPlus else R.id.travelersMinus).performClick() }
        summary.findViewById<View>(R.id.seatSelectionDone).performClick()
        // idle runs the queued main-thread work that starts the check; the poll then returns once
        // its answer has been applied and the progress view is gone.
        TestBackend.idle()
        val progress = summary.findViewById<View>(R.id.tripsummary_progress)
        TestBackend.waitUntil { progress.visibility == View.GONE }
    }

    @Test
    fun roundTripSummaryShowsBothTripsTheirTotalAndAmenities() {
        val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail", depart = 10, ret = 12)
        val cards = summary.findViewById<LinearLayout>(R.id.tripsummary_trips)
        assertShows(cards, "Departure", "Return")
        // Collects every view under the cards with this id in view order, so a round trip yields
        // the departure card's value first, then the return's.
        fun texts(id: Int) = com.dalratro.dalratro.results.views(cards).filter { it.id == id }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Penn Station", "South Station"), texts(R.id.quaridex_origin_station))
        // The total must equal the sum of the card prices; for example, cards of 40.00 and 45.00
        // require a total of 85.00.
        assertEquals(texts(R.id.quaridex_price).map { price(it) }.reduce { a, b -> a.add(b) }, total(summary))
        assertEquals("Price confirmed with the carrier", status(summary))

        // A card's details list its leg; the leg's amenities open in the amenities sheet.
        cards.getChildAt(1).findViewById<View>(R.id.quaridex_details_pill).performClick()
        // Targets the second card, the return leg, whose amenities fill the shared sheet.
        cards.getChildAt(1).findViewById<View>(R.id.amenities).performClick()
        TestBackend.idle()
        val sheet = summary.findViewById<View>(R.id.amenitiesView)
        // isShown is true only when the view and all its ancestors are visible, so this also
        // proves the sheet itself is open.
        assertTrue(sheet.findViewById<View>(R.id.wifi_layout).isShown)
        assertFalse(sheet.findViewById<View>(R.id.movie_layout).isShown)
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    @Test
    fun travelersArePricedLiveTheStatusFollowsThePriceAndUnsoldTripsGoBackToTheResults() {
        // The clock offsets below are set relative to this departure: four days ahead makes it
        // close, six days ahead puts it in the past.
        val results = search("New York, NY, USA", "Boston, MA, USA", depart = 5)
        fun count() = results.findViewById<RecyclerView>(R.id.rvQuariDex).adapter!!.itemCount
        // Taken before the summary opens, so the last assertion can expect exactly one fewer
        // result.
        val count = count()
        val intent = BookingFlow.choose(results, "NorthRail")!!
        val summary = Robolectric.buildActivity(TripSummaryActivity::class.java, intent).setup().get()
        val seat = total(summary)

        // Two travellers while the carrier's price rises (departure now close): price up.
        server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(4)))
        changeTravelers(summary, +1)
        assertEquals("2 travelers", text(summary, R.id.tripsummary_travelers_count))
        assertEquals("The price has gone up", status(summary))
        // Strictly above twice the starting fare, so the per-seat price itself rose, not only the
        // seat count.
        assertTrue(total(summary) > seat.multiply(2.toBigDecimal()))

        // Back to one traveller once the price falls again: price down.
        server.setClock(Clock.systemUTC())
        changeTravelers(summary, -1)
        assertEquals("Good news: the price has gone down", status(summary))
        // With the clock restored, one traveller must cost exactly the first fare again.
        assertEquals(seat, total(summary))

        // By the next check the trip has left: no booking, and back to the results.
        server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(6)))
        changeTravelers(summary, +1)
        assertEquals("This trip is no longer available", status(summary))
        // Booking stays disabled once the trip is unsold; the dialog's positive button then
        // finishes the summary.
        assertFalse(summary.findViewById<View>(R.id.tripsummary_book_button).isEnabled)
        assertEquals("Trip not available", shadowOf(dialog()).title.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.idle()
        assertTrue(summary.isFinishing)

        // The answer names the unsold trip and the one whose price rose; the results screen drops the first.
        val result = shadowOf(summary).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(summary).resultCode)
        val trip = (intent.getSerializableExtra("departureTrip") as MultiTripModel).trip_id
        assertEquals(listOf(trip), result.getStringArrayListExtra("UnavailableTrips"))
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(result.getBooleanExtra("RemoveDepartureTrips", true))
        assertEquals(listOf(trip), (result.getSerializableExtra("updatedTrips") as ArrayList<MultiTripModel>).map { it.trip_id })
        // Hands the summary's answer to the results screen as if it had returned from the summary.
        shadowOf(results).receiveResult(intent, Activity.RESULT_OK, result)
        TestBackend.idle()
        assertEquals(count - 1, count())
    }

    @Test
    fun failedCheckOffersReloadAndDirectionsOpenMaps() {
        val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail")

        // The carrier cannot be reached: the error dialog's Reload checks again.
        server.stop()
        // With the server stopped the check fails, yet the progress view still hides, so the
        // helper returns.
        changeTravelers(summary, +1)
        assertEquals(summary.getString(R.string.tripsummary_overlay_error), shadowOf(dialog()).message.toString())
        // The restarted backend replaces the field, so later calls reach the live server; Reload
        // is pressed only afterwards so the second check can succeed.
        server = TestBackend.restart()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        BookingFlow.settle(300)
        TestBackend.waitUntil { summary.findViewById<View>(R.id.tripsummary_progress).visibility == View.GONE }
        assertTrue(summary.findViewById<View>(R.id.tripsummary_book_button).isEnabled)

        // Directions from the departure to the arrival station (menu), and a station's map (card).
        shadowOf(summary).clickMenuItem(R.id.action_directions)
        TestBackend.waitUntil { shadowOf(summary).peekNextStartedActivity() != null }
        val directions = shadowOf(summary).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        // Coordinates carry six decimals; saddr is the departure station and daddr the arrival.
        assertTrue(directions.dataString!!.contains("saddr=40.750600,-73.993500(Penn Station)&daddr=42.351900,-71.055200(South Station)"))
        summary.findViewById<View>(R.id.quaridex_details_pill).performClick()
        summary.findViewById<View>(R.id.ai_directions_arr).performClick()
        TestBackend.waitUntil { shadowOf(summary).peekNextStartedActivity() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertTrue(shadowOf(summary).nextStartedActivity.dataString!!.contains("q=42.351900,-71.055200(South Station)"))
    }

    @Test
    fun screenshotModeShowsTheSampleTrip() {
        // The intent the results screen builds in screenshot mode: the search, no trip.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), TripSummaryActivity::class.java)
            .putExtra("departureDate", "2035-06-15").putExtra("isScreenshotMode", true)
            .putExtra("originPlace", PlaceModel().apply { placeID = "pl-city-NYC"; description = "New York" })
            .putExtra("destinationPlace", PlaceModel().apply { placeID = "pl-city-WAS"; description = "Washington" })
        // The intent carries no trip extras, so the stations shown can only come from the sample
        // trip.
        val summary = Robolectric.buildActivity(TripSummaryActivity::class.java, intent).setup().get()
        TestBackend.idle()
        assertShows(summary.window.decorView, "Port Authority Bus Terminal", "Union Station")
        assertTrue(total(summary).signum() > 0)
        // Even with a positive total, the sample trip cannot be booked.
        assertFalse(summary.findViewById<View>(R.id.tripsummary_book_button).isEnabled)
    }
}
