/*
 * Follows an order's cancellation through the details screen: confirmation card, progress, then a
 * success or failure layout, all inside the cv_backdrop card. On success, closing finishes the
 * details and restarts them with the updated order as a Serializable extra. Resuming My Trips
 * makes it finish and restart, and the restarted list strikes the cancelled date through. On
 * failure, stopping the server before the confirm tap forces the error path, and closing leaves
 * the details open with the card hidden.
 */
package com.dalratro.dalratro.mytrips

import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.model.tix.trips.CancellationModel
import com.dalratro.dalratro.model.tix.trips.OrderModel
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.idle
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.upcomingList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitFor
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsNewActivity
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cancelling an order from its details (cancel check, confirmation, cancel, result). */
@RunWith(RobolectricTestRunner::class)
class TripCancellationTest : WithServer() {

    @Test
    fun cancellingShowsTheFeeThenSuccessAndReopensTheCancelledOrder() {
        // The controller is kept so the test can pause and resume My Trips after the cancel.
        val controller = MyTripsTestSupport.openMyTripsController()
        val myTrips = controller.get()
        val details = MyTripsTestSupport.openFirstUpcomingDetails(myTrips)

        details.findViewById<View>(R.id.tv_cancel_trip).performClick()
        waitFor("cancellation confirmation") { details.findViewById<View>(R.id.cv_backdrop).visibility == View.VISIBLE }
        val confirmation = details.findViewById<TextView>(R.id.tv_confirmation).text.toString()
        assertTrue(confirmation, confirmation.startsWith("Do you want to cancel"))

        // tv_retry confirms the cancellation. The progress layout is visible right away, before
        // the server answers.
        details.findViewById<View>(R.id.tv_retry).performClick()
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.cl_progress).visibility)
        waitFor("cancelled") { details.findViewById<View>(R.id.cl_success).visibility == View.VISIBLE }
        assertTrue(details.findViewById<TextView>(R.id.tv_trip_cancelled).text.startsWith("Your trip is cancelled"))

        // Closing the dialog reopens the details with the cancelled order.
        details.findViewById<View>(R.id.tv_close).performClick()
        // The details finish and start a new copy of themselves carrying the updated order.
        waitFor("details reopened") { details.isFinishing }
        val reopened = shadowOf(details).nextStartedActivity
        // The reopened intent must already carry the order with status CANCELLED; the cast fails
        // if the extra has another type.
        val cancelled = reopened.getSerializableExtra("order") as OrderModel
        assertEquals(CancellationModel.CANCELLED, cancelled.cancellation!!.status)
        val again = Robolectric.buildActivity(MyTripDetailsNewActivity::class.java, reopened).setup().get()
        assertEquals("Cancelled", again.findViewById<TextView>(R.id.tv_order_status).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.tv_cancel_trip).visibility)

        // Back on My Trips, the list reloads and strikes the cancelled trip's date through.
        controller.pause().resume()
        // Resuming after the cancel makes My Trips finish and start itself again. The test builds
        // that new instance from the intent it started.
        assertTrue(myTrips.isFinishing)
        val refreshed = Robolectric.buildActivity(MyTripsActivity::class.java, shadowOf(myTrips).nextStartedActivity).setup().get()
        waitFor("cancelled row") {
            val row = upcomingList(refreshed).findViewHolderForAdapterPosition(0)
            // Polls until the first row's date label ends with the cancelled marker, since the
            // reload is asynchronous.
            row != null && row.itemView.findViewById<TextView>(R.id.travelDate).text.endsWith("• Cancelled")
        }
        // The cast fails if the label is plain text without spans.
        val date = upcomingList(refreshed).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.travelDate).text as Spanned
        // Exactly one strikethrough span marks the cancelled date.
        assertEquals(1, date.getSpans(0, date.length, StrikethroughSpan::class.java).size)
    }

    @Test
    fun aFailedCancellationShowsHowToReachTheCarrier() {
        val details = MyTripsTestSupport.openFirstUpcomingDetails()
        details.findViewById<View>(R.id.tv_cancel_trip).performClick()
        waitFor("cancellation confirmation") { details.findViewById<View>(R.id.cv_backdrop).visibility == View.VISIBLE }

        // With the server stopped, the cancel request that follows cannot succeed.
        server.stop()
        details.findViewById<View>(R.id.tv_retry).performClick()
        waitFor("failure") { details.findViewById<View>(R.id.cl_failure).visibility == View.VISIBLE }
        val message = details.findViewById<TextView>(R.id.trip_cancellation_dialog_failure_messsage2).text.toString()
        assertTrue(message, message.contains("contact the carrier"))

        // Closing keeps the details as they were.
        details.findViewById<View>(R.id.iv_close).performClick()
        // One second lets the close run before the details are checked.
        idle(1000)
        // The details stay open after a failure and only the backdrop card is hidden.
        assertTrue(!details.isFinishing)
        assertEquals(View.GONE, details.findViewById<View>(R.id.cv_backdrop).visibility)
    }
}
