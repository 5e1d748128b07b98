/*
 * Drives the beta-only developer settings screen against the in-process TestBackend. The profile's
 * rate row launches SpeakeasyActivity, and the test checks what the screen saves to the
 * "Dalratro_speakeasy" preferences and which requests follow. Requests are observed through
 * FirebasePerfOkHttpClient.RECORDED, a list shared with network threads, so it is read under its
 * own lock and sliced from a remembered size so that only this test's URLs count. The beta flag
 * and the server are restored in finally, because both outlive the test in the same JVM.
 */
package com.dalratro.dalratro.infra

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.util2.BuildInfo
import com.dalratro.dalratro.DalratroApplication
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ui.ProfileActivity
import com.dalratro.dalratro.speakeasy.ui.SpeakeasyActivity
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import db.TripDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import prefs.PreferencesProvider

@RunWith(RobolectricTestRunner::class)
class DeveloperSettingsTest {

    @Test
    fun rateRowOfTheProfileOpensTheDeveloperSettingsInABetaBuild() {
        val server = TestBackend.start()
        // setBetaBuild writes a static field that later tests also read, so the previous value is
        // kept for the finally block.
        val wasBeta = BuildInfo.isBetaBuild
        setBetaBuild(true)
        try {
            val app = RuntimeEnvironment.getApplication() as DalratroApplication
            // These are the same preferences the screen writes to, read back directly to check
            // what was actually persisted.
            val prefs = PreferencesProvider.getPreferences(app, "Dalratro_speakeasy")
            val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            // clickText scrolls the profile's lists until the rate row is on screen, then clicks
            // it.
            clickText(profile, profile.getString(R.string.profile_rate_button))
            // nextStartedActivity takes the intent Robolectric recorded, and that intent is reused
            // so the screen gets the same extras.
            val intent = shadowOf(profile).nextStartedActivity
            assertEquals(SpeakeasyActivity::class.java.name, intent.component!!.className)

            val screen = Robolectric.buildActivity(SpeakeasyActivity::class.java, intent).setup()
            val s = screen.get()
            assertEquals("App version: 2.9.0 (build: 193)", s.findViewById<TextView>(R.id.app_version_text).text.toString())
            // The screen opens with index 6 checked, which InfraRulesTest maps to the local
            // development servers.
            assertTrue(s.findViewById<RadioButton>(R.id.clientapi_env_6).isChecked)
            val endpoints = s.findViewById<LinearLayout>(R.id.endpoint_list)
            // The known-endpoint rows are filled asynchronously. Rows 0 and 1 later become the
            // server's wapi and tix base URLs, as the asserts further down show.
            TestBackend.waitUntil { endpoints.childCount == 2 }

            // Another environment, without custom endpoints, is saved and used by the next request
            // at once.
            s.findViewById<EditText>(R.id.wapi_custom_endpoint).setText("")
            // Both custom fields are emptied because a custom wapi endpoint would otherwise win
            // over the environment chosen next.
            s.findViewById<EditText>(R.id.tix_custom_endpoint).setText("")
            val sent = FirebasePerfOkHttpClient.RECORDED
            // before is a var because it is reset before the pause, so each wait looks only at
            // requests made after its own trigger.
            var before = sent.size
            s.findViewById<RadioButton>(R.id.clientapi_env_2).performClick()
            // Index 2 is the dev entry in the environment list, and the auth request to it follows
            // the click without leaving the screen.
            TestBackend.waitUntil { synchronized(sent) { sent.drop(before).contains("https://wapi-dev.travel.example/v1/auth") } }
            // The choice is stored as the radio index under "clientapi_env".
            assertEquals(2, prefs.getInt("clientapi_env", -1))

            // Custom endpoints picked from the known list, response-time logging, a split test and
            // native booking: saved when the screen is left, and the custom wapi endpoint wins.
            endpoints.getChildAt(0).findViewById<android.view.View>(R.id.wke_apply).performClick()
            endpoints.getChildAt(1).findViewById<android.view.View>(R.id.wke_apply).performClick()
            // Both checkboxes start unchecked here, so one click turns each on.
            s.findViewById<CheckBox>(R.id.clientapi_response_time).performClick()
            s.findViewById<CheckBox>(R.id.use_native_booking).performClick()
            s.findViewById<Button>(R.id.add_splittest).performClick()
            val row = s.findViewById<LinearLayout>(R.id.splittest_list).getChildAt(0)
            row.findViewById<EditText>(R.id.splittest_key).setText("search_layout")
            row.findViewById<EditText>(R.id.splittest_value).setText("b")
            before = sent.size
            // Pausing the screen saves everything and triggers a fresh auth request against the
            // custom wapi base URL.
            screen.pause()
            TestBackend.waitUntil { synchronized(sent) { sent.drop(before).contains(server.wapiBaseUrl() + "auth") } }
            // With response-time logging on, the timing line is logged under the "auth" tag.
            TestBackend.waitUntil { ShadowLog.getLogsForTag("auth").any { it.msg.startsWith("Endpoint took:") } }
            assertEquals(server.wapiBaseUrl(), prefs.getString("wapi_custom_endpoint", null))
            assertEquals(server.tixBaseUrl(), prefs.getString("tix_custom_endpoint", null))
            // Split tests are saved as a JSON object that maps each key to its value.
            assertEquals("{\"search_layout\":\"b\"}", prefs.getString("custom_tests", null))
            assertTrue(prefs.getBoolean("use_native_booking", false))

            // A test trip goes to My Trips' store; the test crash throws.
            s.findViewById<Button>(R.id.add_trip_0).performClick()
            assertEquals("Added trip to My Trips", ShadowToast.getTextOfLatestToast())
            // single() fails unless exactly one trip was stored.
            val trip = TripDatabase(app).allTrips.single()
            assertEquals("Dallas", trip.departCity)
            // Departs two days (and an hour) ahead, in seconds as every saved trip.
            assertEquals(2L, java.time.Duration.ofSeconds(trip.departTime - System.currentTimeMillis() / 1000).toDays())
            // The click runs on the test thread, so the crash surfaces straight out of
            // performClick.
            assertThrows(RuntimeException::class.java) { s.findViewById<Button>(R.id.test_crash).performClick() }
        } finally {
            setBetaBuild(wasBeta)
            server.stop()
        }
    }
}
