/*
 * Checks three overlays of My Trips under Robolectric against the test server: the notes view
 * opened from the info menu item, the contact-carrier overlay opened from the list's trailing
 * notice row, and the trip's ticket opened from its details. Each test builds its screens through
 * MyTripsTestSupport, which starts the launcher, signs in and taps the drawer. The tests then poll
 * the main looper with waitFor instead of sleeping. The two ticket tests differ only in where the
 * server listens: one restarts it on port 8080, the other keeps the WithServer server, so no
 * ticket document is found.
 */
package com.dalratro.dalratro.mytrips

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.account.CognitoPoolProvider
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.idle
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.openFirstUpcomingDetails
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.openMyTrips
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.rowCount
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.upcomingList
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitFor
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.waitForRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notes dialog with the user's first name, the contact-carrier overlay and the ticket. */
@RunWith(RobolectricTestRunner::class)
class MyTripsOverlaysTest : WithServer() {

    @Test
    fun infoItemShowsTheNotesGreetingTheUserByFirstName() {
        val myTrips = openMyTrips()
        // The profile's first name, as the profile's name screen stores it.
        CognitoPoolProvider.getSyncManager().openOrCreateDataset("profile").put("firstName", "Alice")
        // Each tab shows one trip plus the trailing row. Waiting for both tabs also lets the main
        // looper run after the dataset write, before the info item is tapped.
        waitForRows(myTrips, upcoming = 2, past = 2)

        // clickMenuItem dispatches the options item straight to the activity, so no toolbar needs
        // to be laid out.
        shadowOf(myTrips).clickMenuItem(R.id.action_info)
        val notes = myTrips.findViewById<View>(R.id.mytrips_notes_view)
        assertEquals(View.VISIBLE, notes.visibility)
        assertEquals("Hi Alice,", notes.findViewById<TextView>(R.id.mytrips_notes_greeting).text.toString())

        notes.findViewById<View>(R.id.close_button).performClick()
        // Closing is not checked at once; the test polls until the notes reach GONE.
        waitFor("notes closed") { notes.visibility == View.GONE }
    }

    @Test
    fun noticeRowOpensTheContactCarrierOverlay() {
        val myTrips = openMyTrips()
        waitForRows(myTrips, upcoming = 2, past = 2)
        val list = upcomingList(myTrips)
        // The last adapter position is the trailing notice row. With two upcoming rows that is
        // position 1.
        list.findViewHolderForAdapterPosition(rowCount(list) - 1)!!.itemView.findViewById<View>(R.id.notice_container).performClick()

        val overlay = myTrips.findViewById<View>(R.id.contact_carrier_view)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(overlay.findViewById<TextView>(R.id.contact_field3).text.toString().contains("contact the carrier"))
        // A click on the overlay itself, not on a button inside it, dismisses it.
        overlay.performClick()
        waitFor("overlay closed") { overlay.visibility == View.GONE }
    }

    @Test
    fun viewTicketOpensTheTicketFromTheDevLocalTicketBase() {
        // The ticket base has no custom setting: the server on the dev_local environment's own port.
        server.stop()
        // The restarted server replaces the field, so later uses of server in this test reach the
        // new instance.
        server = TestBackend.restart(8080)
        val details = openFirstUpcomingDetails()

        details.findViewById<View>(R.id.tv_view_ticket).performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line reads the same ACTION_VIEW intent.
        waitFor("ticket opened") { shadowOf(details).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertTrue(shadowOf(details).nextStartedActivity.dataString!!.contains("tickets/"))
    }

    @Test
    fun aTripWithoutTicketDocumentExplainsHowToGetTheTicket() {
        val details = openFirstUpcomingDetails()

        // The developer setting does not move the ticket server, so no ticket document is found.
        details.findViewById<View>(R.id.tv_view_ticket).performClick()
        val overlay = details.findViewById<View>(R.id.contact_carrier_view)
        waitFor("contact-carrier overlay") { overlay.visibility == View.VISIBLE }
        val carrier = details.findViewById<TextView>(R.id.tv_leg_carrier).text
        // The expected text embeds the carrier name the details screen shows, so it holds whatever
        // carrier the first upcoming trip has.
        assertEquals("There is no ticket for your $carrier trip in the app.",
            overlay.findViewById<TextView>(R.id.contact_carrier_message).text.toString())
        // Runs 100 ms of posted work left over from the tap before the test ends.
        idle()
    }
}
