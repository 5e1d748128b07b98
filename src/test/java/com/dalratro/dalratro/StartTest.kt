package com.dalratro.dalratro

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferencesProvider
import stubs.server.ApiServer
import java.time.Duration

/**
 * The program's start: the application comes up, and the launcher shows its search form once its
 * start-up work against the replacement server (ping, then the intro) is done.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer.start(0)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun applicationStartsAndLauncherShowsSearchForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue("application is ${app.javaClass}", app is DalratroApplication)

        // The app's developer setting points it at the server on this machine.
        PreferencesProvider.getPreferences(app, "Dalratro_speakeasy").edit()
            .putString("wapi_custom_endpoint", server.wapiBaseUrl())
            .putString("tix_custom_endpoint", server.tixBaseUrl())
            .commit()
        (app as DalratroApplication).clientAPIManager.configureEndpoints()

        val activity = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
        val home = activity.findViewById<View>(R.id.home_container)
        // The ping runs off the main thread; then the intro fades out and the form fades in.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (home.visibility == View.VISIBLE && home.alpha == 1f) break
            Thread.sleep(20)
        }

        assertEquals(View.VISIBLE, home.visibility)
        assertEquals(1f, home.alpha)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_overlay).visibility)
        assertEquals("From", activity.findViewById<TextView>(R.id.search_origin_text).hint.toString())
        assertEquals("To", activity.findViewById<TextView>(R.id.search_destination_text).hint.toString())
        assertTrue(activity.findViewById<TextView>(R.id.search_date_text).text.isNotEmpty())
        assertEquals("Search", activity.findViewById<TextView>(R.id.search_button).text.toString())
        listOf(R.id.search_origin_view, R.id.search_destination_view, R.id.search_date_view, R.id.search_button)
            .forEach { assertTrue(activity.findViewById<View>(it).isShown) }
    }
}
