package com.dalratro.dalratro.booking

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.time.Clock
import java.time.Duration

/** The trip summary between the results screen and booking. */
@RunWith(RobolectricTestRunner::class)
class TripSummaryTest {

    private fun price(s: String) = s.replace(Regex("[^0-9.]"), "").toBigDecimal()

    private fun total(summary: Activity) = price(BookingFlow.text(summary, R.id.totalPrice))

    private fun status(summary: Activity) = BookingFlow.text(summary, R.id.tripsummary_status)

    /** The seat picker: [plus] taps on the travellers' plus (minus when negative), then done. */
    private fun changeTravelers(summary: TripSummaryActivity, plus: Int) {
        summary.findViewById<View>(R.id.tripsummary_travelers).performClick()
        BookingFlow.idle()
        repeat(Math.abs(plus)) {
            summary.findViewById<View>(if (plus > 0) R.id.travelersPlus else R.id.travelersMinus).performClick()
        }
        summary.findViewById<View>(R.id.seatSelectionDone).performClick()
        BookingFlow.idle()
    }

    private fun waitForCheck(summary: TripSummaryActivity) {
        val progress = summary.findViewById<View>(R.id.tripsummary_progress)
        TestBackend.waitUntil(15_000) { progress.visibility == View.GONE }
    }

    @Test
    fun roundTripSummaryShowsBothTripsAndTheirTotal() {
        val server = BookingFlow.start()
        try {
            val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail", depart = 10, ret = 12)
            val cards = summary.findViewById<android.widget.LinearLayout>(R.id.tripsummary_trips)
            val shown = BookingFlow.shownTexts(cards)
            assertTrue(shown.contains("Departure") && shown.contains("Return"))
            val prices = BookingFlow.views(cards).filter { it.id == R.id.quaridex_price }.map { price((it as TextView).text.toString()) }
            assertEquals(2, prices.size)
            // One card per direction, in order: the departure from Penn Station, the return to it.
            val origins = BookingFlow.views(cards).filter { it.id == R.id.quaridex_origin_station }.map { (it as TextView).text.toString() }
            assertEquals(listOf("Penn Station", "South Station"), origins)
            assertEquals(prices[0].add(prices[1]), total(summary))
            assertEquals("Price confirmed with the carrier", status(summary))

            // A card's details list its leg; the leg's amenities open in the amenities sheet.
            cards.getChildAt(1).findViewById<View>(R.id.quaridex_details_pill).performClick()
            BookingFlow.idle()
            cards.getChildAt(1).findViewById<View>(R.id.amenities).performClick()
            BookingFlow.idle()
            val sheet = summary.findViewById<View>(R.id.amenitiesView)
            assertEquals(View.VISIBLE, sheet.visibility)
            assertTrue(sheet.findViewById<View>(R.id.wifi_layout).isShown)
            assertFalse(sheet.findViewById<View>(R.id.movie_layout).isShown)
        } finally {
            server.stop()
        }
    }

    @Test
    fun moreTravelersArePricedLiveAndTheStatusFollowsThePrice() {
        val server = BookingFlow.start()
        try {
            val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail", depart = 5)
            val seat = total(summary)

            // Two travellers while the carrier's price rises (departure now close): price up,
            // and the raised trip goes back to the results screen.
            server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(3)))
            changeTravelers(summary, +1)
            waitForCheck(summary)
            assertEquals("2 travelers", BookingFlow.text(summary, R.id.tripsummary_travelers_count))
            assertEquals("The price has gone up", status(summary))
            val raised = total(summary)
            assertTrue(raised > seat.multiply(BigDecimal(2)))

            // Back to one traveller once the price falls again: price down.
            server.setClock(Clock.systemUTC())
            changeTravelers(summary, -1)
            waitForCheck(summary)
            assertEquals("Good news: the price has gone down", status(summary))
            assertEquals(seat, total(summary))

            summary.onBackPressed()
            val result = shadowOf(summary).resultIntent
            assertEquals(Activity.RESULT_OK, shadowOf(summary).resultCode)
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val updated = result.getSerializableExtra("updatedTrips") as ArrayList<MultiTripModel>
            assertEquals(1, updated.size)
            assertTrue(result.getStringArrayListExtra("UnavailableTrips")!!.isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun tripNoLongerSoldIsReturnedToTheResultsScreen() {
        val server = BookingFlow.start()
        try {
            val results = BookingFlow.results("New York, NY, USA", "Boston, MA, USA", depart = 10)
            val count = results.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvQuariDex).adapter!!.itemCount
            val intent = BookingFlow.choose(results, "NorthRail")
            val summary = Robolectric.buildActivity(TripSummaryActivity::class.java, intent).setup().get()
            BookingFlow.idle()

            // By the time of the next check the trip has left.
            server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(11)))
            changeTravelers(summary, +1)
            waitForCheck(summary)
            assertEquals("This trip is no longer available", status(summary))
            assertFalse(summary.findViewById<View>(R.id.tripsummary_book_button).isEnabled)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Trip not available", shadowOf(dialog).title.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            BookingFlow.idle()

            assertTrue(summary.isFinishing)
            val result = shadowOf(summary).resultIntent
            val departing = (intent.getSerializableExtra("departureTrip") as MultiTripModel).trip_id
            assertEquals(listOf(departing), result.getStringArrayListExtra("UnavailableTrips"))
            assertFalse(result.getBooleanExtra("RemoveDepartureTrips", true))

            // The results screen drops the trip.
            shadowOf(results).receiveResult(intent, Activity.RESULT_OK, result)
            BookingFlow.idle()
            val after = results.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvQuariDex).adapter!!.itemCount
            assertEquals(count - 1, after)
        } finally {
            server.stop()
        }
    }

    @Test
    fun failedCheckOffersReloadAndDirectionsOpenMaps() {
        var server = BookingFlow.start()
        try {
            val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail")

            // The carrier cannot be reached: the error dialog's Reload checks again.
            server.stop()
            changeTravelers(summary, +1)
            waitForCheck(summary)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tripsummary_overlay_error), shadowOf(dialog).message.toString())
            server = TestBackend.start()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            BookingFlow.idle()
            waitForCheck(summary)
            assertTrue(status(summary), status(summary) != "Checking the price with the carrier…")
            assertTrue(summary.findViewById<View>(R.id.tripsummary_book_button).isEnabled)

            // Directions from the departure station to the arrival station (menu), and a station's map (card).
            shadowOf(summary).clickMenuItem(R.id.action_directions)
            TestBackend.waitUntil { shadowOf(summary).peekNextStartedActivity() != null }
            val directions = shadowOf(summary).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, directions.action)
            assertTrue(directions.dataString!!.contains("saddr=40.750600,-73.993500(Penn Station)"))
            assertTrue(directions.dataString!!.contains("daddr=42.351900,-71.055200(South Station)"))

            summary.findViewById<View>(R.id.quaridex_details_pill).performClick()
            BookingFlow.idle()
            summary.findViewById<View>(R.id.ai_directions_arr).performClick()
            TestBackend.waitUntil { shadowOf(summary).peekNextStartedActivity() != null }
            assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
            assertTrue(shadowOf(summary).nextStartedActivity.dataString!!.contains("q=42.351900,-71.055200(South Station)"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun screenshotModeShowsTheSampleTrip() {
        val server = BookingFlow.start()
        try {
            // The intent the results screen builds in screenshot mode: no trip, only the search.
            val intent = Intent(RuntimeEnvironment.getApplication(), TripSummaryActivity::class.java)
            intent.putExtra("departureDate", "2035-06-15")
            intent.putExtra("originPlace", PlaceModel().apply { placeID = "pl-city-NYC"; description = "New York" })
            intent.putExtra("destinationPlace", PlaceModel().apply { placeID = "pl-city-WAS"; description = "Washington" })
            intent.putExtra("isScreenshotMode", true)
            val summary = Robolectric.buildActivity(TripSummaryActivity::class.java, intent).setup().get()
            BookingFlow.idle()
            val shown = BookingFlow.shownTexts(summary.window.decorView)
            assertTrue(shown.contains("Port Authority Bus Terminal"))
            assertTrue(shown.contains("Union Station"))
            assertTrue(total(summary) > BigDecimal.ZERO)
            assertFalse(summary.findViewById<View>(R.id.tripsummary_book_button).isEnabled)
        } finally {
            server.stop()
        }
    }
}
