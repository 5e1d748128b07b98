/*
 * Checks infrastructure rules through the shared WithServer fixture, which supplies app and
 * server. The value of "clientapi_env" selects a server pair for both requests and ping, and a
 * custom wapi endpoint overrides it. Custom endpoints are kept only when they are web URLs, and
 * split-test overrides travel in the next auth body. Failed calls and booking events wait in
 * queues until a flush and are sent only once. The tests share the "Dalratro_speakeasy"
 * preferences and the static request log, and the @After hook restores the beta flag.
 */
package com.dalratro.dalratro.infra

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.cache.BookingEventTracker
import app.util2.BuildInfo
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.dalratro.dalratro.speakeasy.ui.SpeakeasyActivity
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.PreferencesProvider
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class InfraRulesTest : WithServer() {

    /**
     * JUnit creates a new instance for each test, so this captures the flag before that test
     * changes it.
     */
    private val wasBeta = BuildInfo.isBetaBuild
    /**
     * A getter, so each use fetches the preferences through PreferencesProvider again instead of
     * holding one instance.
     */
    private val prefs get() = PreferencesProvider.getPreferences(app, "Dalratro_speakeasy")

    @After fun restoreBetaBuild() { setBetaBuild(wasBeta) }

    /** The URLs the app requested from [from] on. */
    private fun sentSince(from: Int) = synchronized(FirebasePerfOkHttpClient.RECORDED) { FirebasePerfOkHttpClient.RECORDED.drop(from) }

    @Test
    fun environmentIndexPicksTheServersOfRequestsAndPing() {
        // The two lists run in parallel with the env values below, matched by position and not by
        // value.
        val api = app.clientAPIManager
        val wapi = listOf(R.string.client_api_url, R.string.client_api_url_stage, R.string.client_api_url_dev, R.string.client_api_url_qa,
            R.string.client_api_url_pilot, R.string.client_api_url_dev_irl, R.string.client_api_url_dev_local, R.string.client_api_url)
        val tix = listOf(R.string.tix_api_url, R.string.tix_api_url_stage, R.string.tix_api_url_dev, R.string.tix_api_url_qa,
            R.string.tix_api_url_pilot, R.string.tix_api_url_dev_irl, R.string.tix_api_url_dev_local, R.string.tix_api_url)
        // 0 production .. 6 local development; anything else falls back to production.
        prefs.edit().remove("wapi_custom_endpoint").remove("tix_custom_endpoint").commit()
        // i indexes the resource lists and env is the stored value. For example, i=7 with env=9
        // expects client_api_url, the production fallback.
        for ((i, env) in listOf(0, 1, 2, 3, 4, 5, 6, 9).withIndex()) {
            prefs.edit().putInt("clientapi_env", env).commit()
            // A changed preference takes effect only after configureEndpoints.
            api.configureEndpoints()
            val from = FirebasePerfOkHttpClient.RECORDED.size
            // Reading the property issues the userinfo request.
            api.userInfo
            api.getTrips(mapOf("offset" to "0"))
            api.ping()
            val sent = sentSince(from)
            // Base URLs come from resources, with "v1/" appended for wapi, so for ping and
            // userinfo the paths end up as base + "v1/ping".
            val wapiBase = app.getString(wapi[i]) + "v1/"
            // Exactly one userinfo request must go to this environment's base.
            assertEquals("env $env", listOf(wapiBase + "userinfo?"), sent.filter { it.endsWith("/userinfo?") })
            assertTrue("env $env: $sent", sent.contains(app.getString(tix[i]) + "v1/trips?offset=0"))
            // last() is used because ping may be sent more than once, and the newest must use the
            // current base.
            assertEquals("env $env", wapiBase + "ping", sent.last { it.endsWith("/ping") })
        }
        // A custom wapi endpoint wins over the environment for requests and ping alike.
        prefs.edit().putInt("clientapi_env", 2).putString("wapi_custom_endpoint", server.wapiBaseUrl()).commit()
        api.configureEndpoints()
        val from = FirebasePerfOkHttpClient.RECORDED.size
        api.userInfo
        api.ping()
        // distinct() collapses any repeats, and the expected order is userinfo before ping.
        assertEquals(listOf(server.wapiBaseUrl() + "userinfo?", server.wapiBaseUrl() + "ping"),
            sentSince(from).filter { it.endsWith("/userinfo?") || it.endsWith("/ping") }.distinct())
    }

    @Test
    fun customEndpointsMustBeWebUrlsAndSplitTestsGoWithTheNextSignIn() {
        // A local endpoint that keeps what the app posts to auth.
        val authBodies = Collections.synchronizedList(ArrayList<String>())
        // Port 0 lets the system choose a free port, which is read back from capture.address.
        val capture = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        capture.createContext("/") { ex ->
            if (ex.requestURI.path.endsWith("/auth")) authBodies.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // Length 2 matches the two bytes of "{}".
            ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        capture.start()
        try {
            setBetaBuild(true)
            // A valid tix endpoint is stored first, so the test can see an invalid entry replace
            // it with "".
            prefs.edit().putString("tix_custom_endpoint", server.tixBaseUrl()).commit()
            val screen = Robolectric.buildActivity(SpeakeasyActivity::class.java).setup()
            val s = screen.get()
            s.findViewById<EditText>(R.id.wapi_custom_endpoint).setText("http://127.0.0.1:${capture.address.port}/wapi/v1/")
            s.findViewById<EditText>(R.id.tix_custom_endpoint).setText("tix on my laptop")
            s.findViewById<Button>(R.id.add_splittest).performClick()
            s.findViewById<Button>(R.id.add_splittest).performClick()
            val rows = s.findViewById<LinearLayout>(R.id.splittest_list)
            // The key's surrounding spaces are trimmed, and the second row has no value, so only
            // one override survives.
            rows.getChildAt(0).findViewById<EditText>(R.id.splittest_key).setText(" search_layout ")
            rows.getChildAt(0).findViewById<EditText>(R.id.splittest_value).setText("b")
            rows.getChildAt(1).findViewById<EditText>(R.id.splittest_key).setText("no_value")
            // Pausing saves the settings and starts a sign-in whose body is captured by the local
            // server.
            screen.pause()

            assertEquals("http://127.0.0.1:${capture.address.port}/wapi/v1/", prefs.getString("wapi_custom_endpoint", null))
            assertEquals("", prefs.getString("tix_custom_endpoint", null))
            TestBackend.waitUntil { authBodies.isNotEmpty() }
            // last() takes the newest auth body, which is the one sent after this save.
            val meta = com.google.gson.JsonParser.parseString(authBodies.last()).asJsonObject.getAsJsonObject("meta")
            assertEquals("{\"search_layout\":\"b\"}", meta.getAsJsonObject("splitTestOverrides").toString())
        } finally {
            capture.stop(0)
        }
    }

    @Test
    fun queuedEventsWaitForTheNextFlushAndAreSentOnce() {
        // Matches server events by their "api" field and by a substring of the whole event.
        fun events(api: String, name: String) = server.events().filter { it.get("api").asString == api && it.toString().contains(name) }

        // A failed wapi call is queued, not sent, until a screen with the drawer is left.
        val screen = Robolectric.buildActivity(SearchActivityKt::class.java).setup()
        val search = screen.get()
        // The unknown carrier gets a 404 from the server, so the result is null and the failure is
        // queued.
        assertEquals(null, app.clientAPIManager.getCarrier("no-such-carrier")?.result)
        assertEquals(0, events("wapi", "carriers/no-such-carrier").size)
        // Pausing a screen with the drawer flushes the queue.
        screen.pause()
        TestBackend.waitUntil { events("wapi", "carriers/no-such-carrier").isNotEmpty() }
        val failure = events("wapi", "carriers/no-such-carrier").single().getAsJsonObject("event")
        assertEquals("error:android:wapi:carriers", failure.get("event").asString)
        val data = failure.getAsJsonObject("data")
        assertEquals(404, data.getAsJsonObject("response").get("status").asInt)

        // Booking events are sent together to tix events on the next flush, in order, and only once;
        // a field that does not apply goes without "isValid".
        BookingEventTracker.trackBookingField("focusInput", "Field", "first_name", "text", true, "it-1", "bs-1")
        // The false argument marks the field as not applying, so its event carries no "isValid".
        BookingEventTracker.trackBookingFieldValidity("blurInput", "Field", "wheelchair", "checkbox", false, false, true, "it-1", "bs-1")
        // Booking events are held until flushEvents, not sent as each is tracked.
        assertEquals(0, events("tix", "bs-1").size)
        BookingEventTracker.flushEvents(search)
        TestBackend.waitUntil { events("tix", "bs-1").size == 2 }
        val sent = events("tix", "bs-1").map { it.getAsJsonObject("event") }
        assertEquals(listOf("first_name", "wheelchair"), sent.map { it.getAsJsonObject("properties").get("field").asString })
        assertEquals(listOf(true, false), sent.map { it.getAsJsonObject("properties").has("isValid") })

        // Once those sends have finished both queues are empty: flushing again sends none of them
        // a second time.
        Thread.sleep(1500)
        BookingEventTracker.flushEvents(search)
        // resume then pause runs the drawer screen's flush a second time.
        screen.resume().pause()
        Thread.sleep(500)
        // Idling the main looper runs anything the flushes posted before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events("wapi", "carriers/no-such-carrier").size)
        assertEquals(2, events("tix", "bs-1").size)
    }
}
