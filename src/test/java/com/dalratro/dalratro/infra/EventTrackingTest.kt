/*
 * Checks that app start-up and account creation reach every tracker and the server's event
 * endpoint. Each tracker exposes a shared RECORDED, TRACKED or CUSTOM_KEYS collection. The test
 * notes the sizes first and drops older entries, so state left by earlier tests in the JVM does
 * not count. Events reach the server asynchronously, so the test polls with TestBackend.waitUntil
 * before it asserts.
 */
package com.dalratro.dalratro.infra

import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ui.SignUpActivity2
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.facebook.appevents.AppEventsLogger
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signup.signUpIntent
import tracker.EventTracker

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {

    @Test
    fun eventsReachTheTrackersAndTheServer() {
        val server = TestBackend.start()
        try {
            val tracked = EventTracker.TRACKED
            // Only entries added after this point belong to this test, because the lists are
            // static.
            val trackedBefore = tracked.size
            val appsFlyerBefore = AppsFlyerLib.RECORDED.size
            // setup() runs create, start and resume, which is where start-up tracking fires.
            Robolectric.buildActivity(SearchActivityKt::class.java).setup()

            // The program's start sets up the trackers: Snowplow gets the app launch and the search
            // screen view, Crashlytics its device keys, AppsFlyer is started.
            TestBackend.waitUntil {
                // The list is copied under its lock and then matched by substring on each event's
                // toString.
                synchronized(tracked) { tracked.drop(trackedBefore).map { it.toString() } }
                    .let { t -> t.any { "app_launch" in it } && t.any { "Search Screen" in it } }
            }
            TestBackend.waitUntil { AppsFlyerLib.RECORDED.drop(appsFlyerBefore).contains("start") }
            assertTrue(FirebaseCrashlytics.CUSTOM_KEYS.isNotEmpty())

            // Creating an account reaches Snowplow and Facebook, and sends an identify event at
            // once to wapi events.
            val facebookBefore = AppEventsLogger.RECORDED.size
            val app = RuntimeEnvironment.getApplication()
            // signUpIntent carries the e-mail and password, so only the names are typed on the
            // form.
            val signUp = Robolectric.buildActivity(SignUpActivity2::class.java, app.signUpIntent("dora@example.com", "dora-pass1")).setup().get()
            signUp.findViewById<TextInputLayout>(R.id.firstNameTextLayout).editText!!.setText("Dora")
            signUp.findViewById<TextInputLayout>(R.id.lastNameTextLayout).editText!!.setText("Diaz")
            signUp.findViewById<TextView>(R.id.signup_button).performClick()
            // The identify event is posted without waiting for a later flush, so polling
            // server.events() is enough.
            TestBackend.waitUntil { server.events().any { it.toString().contains("user:action:identify") } }
            assertTrue(AppEventsLogger.RECORDED.drop(facebookBefore).contains("logEvent fb_mobile_complete_registration"))
            assertTrue(synchronized(tracked) { tracked.map { it.toString() } }.any { "create_account" in it })
            // The event body is JSON. Its "api" tells which endpoint received it, and
            // event.data.source tells what triggered it.
            val identify = server.events().first { it.toString().contains("user:action:identify") }
            assertEquals("wapi", identify.get("api").asString)
            assertEquals("account_login", identify.getAsJsonObject("event").getAsJsonObject("data").get("source").asString)
        } finally {
            server.stop()
        }
    }
}
