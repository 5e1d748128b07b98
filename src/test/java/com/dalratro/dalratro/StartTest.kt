/*
 * Checks a cold start against the replacement server: the application is the app's own class, and
 * once the launcher's start-up has finished, the search form is shown and its overlay is gone. The
 * assertions rely on the wait below, since before it the intro is still on screen.
 */
package com.dalratro.dalratro

import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The program's start: the application comes up, and the launcher shows its search form once its
 * start-up work against the replacement server (ping, then the intro) is done.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun applicationStartsAndLauncherShowsTheSearchForm() {
        val server = TestBackend.start()
        try {
            assertTrue(RuntimeEnvironment.getApplication() is DalratroApplication)
            val activity = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()

            // The ping runs off the main thread; then the intro fades out and the form fades in.
            val home = activity.findViewById<View>(R.id.home_container)
            // Alpha must reach exactly 1f, so the wait lasts until the fade-in has finished, not
            // just until the container turns visible.
            TestBackend.waitUntil { home.visibility == View.VISIBLE && home.alpha == 1f }

            assertEquals(View.GONE, activity.findViewById<View>(R.id.search_overlay).visibility)
            for (id in listOf(R.id.search_origin_view, R.id.search_destination_view, R.id.search_date_view, R.id.search_button)) {
                assertTrue(activity.findViewById<View>(id).isShown)
            }
            assertEquals("From", activity.findViewById<TextView>(R.id.search_origin_text).hint.toString())
            assertEquals("To", activity.findViewById<TextView>(R.id.search_destination_text).hint.toString())
            // The date has no fixed expected text; it only has to be filled.
            assertTrue(activity.findViewById<TextView>(R.id.search_date_text).text.isNotEmpty())
            assertEquals("Search", activity.findViewById<TextView>(R.id.search_button).text.toString())
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop()
        }
    }
}
