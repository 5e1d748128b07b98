/*
 * Tests the rate/share prompt My Trips shows when it is opened with the booking_completed extra.
 * The prompt has three layouts: experience, rate and feedback. A click on the prompt's root closes
 * it without a choice. The outcome is kept in the Dalratro_feedback preferences under
 * feedback_show and feedback_showed. That file is app-wide state, so each test opens My Trips
 * again to prove whether the prompt returns. The launcher is started before each test, and My
 * Trips is then built straight from an intent instead of through the drawer.
 */
package com.dalratro.dalratro.mytrips

import android.content.Intent
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.mytrips.MyTripsTestSupport.idle
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.profile.ui.IntercomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferencesProvider

/** The rate/share prompt My Trips shows after a booking, with its branches remembered. */
@RunWith(RobolectricTestRunner::class)
class RateShareTest : WithServer() {

    /**
     * A getter, so every read fetches the preferences again and sees what the screen has written.
     */
    private val feedback get() = PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication(), "Dalratro_feedback")

    @Before
    fun startLauncher() {
        // Each test starts the launcher first, so its start-up has run before My Trips is built
        // directly.
        MyTripsTestSupport.startLauncher()
    }

    /** My Trips as the order-complete screen opens it after a booking. */
    private fun myTripsAfterBooking(): MyTripsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MyTripsActivity::class.java)
        // Each call builds a new activity with the extra, as after a booking. The tests call it
        // again to learn whether the prompt comes back.
        intent.putExtra("booking_completed", true)
        return Robolectric.buildActivity(MyTripsActivity::class.java, intent).setup().get()
    }

    @Test
    fun happyTravellerRatesTheAppAndIsNotAskedAgain() {
        val myTrips = myTripsAfterBooking()
        val prompt = myTrips.findViewById<View>(R.id.rateShareRoot)
        assertEquals(View.VISIBLE, prompt.visibility)
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.experiencePromptLayout).visibility)

        // A positive experience swaps the experience layout for the rate layout.
        prompt.findViewById<View>(R.id.positiveExperienceView).performClick()
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.ratePromptLayout).visibility)
        prompt.findViewById<View>(R.id.ratePositiveButton).performClick()

        val store = shadowOf(myTrips).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + myTrips.packageName, store.dataString)
        // One second of idling lets the prompt finish hiding before its visibility is read.
        idle(1000)
        assertEquals(View.GONE, prompt.visibility)
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion.
        assertFalse(feedback.getBoolean("feedback_show", true))
        assertTrue(feedback.getBoolean("feedback_showed", false))

        // A new My Trips after a booking keeps the prompt hidden once the user has rated.
        assertEquals(View.GONE, myTripsAfterBooking().findViewById<View>(R.id.rateShareRoot).visibility)
    }

    @Test
    fun closingAsksLaterButDecliningFeedbackEndsThePrompt() {
        // Closed from the backdrop: asked again after the next booking.
        val first = myTripsAfterBooking()
        // Clicking the root dismisses without a choice and leaves feedback_show true, so the
        // prompt returns.
        first.findViewById<View>(R.id.rateShareRoot).performClick()
        idle(1000)
        assertEquals(View.GONE, first.findViewById<View>(R.id.rateShareRoot).visibility)
        // The false default means this passes only if feedback_show was actually written as true.
        assertTrue(feedback.getBoolean("feedback_show", false))

        // An unhappy traveller is offered to send feedback; without a messenger profile that
        // opens the profile's messenger form, and the prompt does not come back.
        val second = myTripsAfterBooking()
        val prompt = second.findViewById<View>(R.id.rateShareRoot)
        assertEquals(View.VISIBLE, prompt.visibility)
        prompt.findViewById<View>(R.id.negativeExperienceView).performClick()
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.feedbackPromptLayout).visibility)
        // Agreeing to send feedback starts IntercomActivity, the messenger form.
        prompt.findViewById<View>(R.id.feedbackPositiveButton).performClick()
        assertEquals(IntercomActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)
        idle(1000)
        // Declining the experience and sending feedback sets feedback_show false, and the next My
        // Trips stays quiet.
        assertFalse(feedback.getBoolean("feedback_show", true))
        assertEquals(View.GONE, myTripsAfterBooking().findViewById<View>(R.id.rateShareRoot).visibility)
    }
}
