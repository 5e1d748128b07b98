package com.dalratro.dalratro

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun applicationStartsAndLauncherShowsTheSearchForm() {
        val server = TestBackend.start()
        try {
            assertTrue(RuntimeEnvironment.getApplication() is DalratroApplication)
            val activity = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()

            for (id in listOf(R.id.search_origin_view, R.id.search_destination_view, R.id.search_date_view, R.id.search_button)) {
                assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
            }
            assertEquals("From", activity.findViewById<TextView>(R.id.search_origin_text).hint?.toString()
                    ?: activity.findViewById<TextView>(R.id.search_origin_text).text.toString())
            assertEquals("Search", activity.findViewById<TextView>(R.id.search_button).text.toString())
        } finally {
            server.stop()
        }
    }
}
