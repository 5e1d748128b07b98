package com.dalratro.dalratro.results

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ApiServer
import java.time.Duration

/** Issue 5, jobs 2 and 3: no results, server errors, search-session expiry. */
@RunWith(RobolectricTestRunner::class)
class ResultsErrorsTest {
    private lateinit var server: ApiServer

    @Before fun start() { server = TestBackend.start() }
    @After fun stop() { runCatching { server.stop() } }

    @Test
    fun routeWithoutTripsShowsTheNoResultsViewWhoseButtonsLeave() {
        val intent = ResultsFlow.searchIntent("Los Angeles, CA, USA", "Boston, MA, USA")
        val results = ResultsFlow.loaded(ResultsFlow.open(intent))
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.layout_no_results).visibility)
        assertEquals(View.GONE, results.findViewById<View>(R.id.rvQuariDex).visibility)
        results.findViewById<View>(R.id.btn_go_back).performClick()
        assertTrue(results.isFinishing)

        // An unreachable server ends the same way; "try a new route" opens the car-rental search.
        server.stop()
        val again = ResultsFlow.loaded(ResultsFlow.open(intent))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.layout_no_results).visibility)
        again.findViewById<View>(R.id.btn_try_new_route).performClick()
        val ad = ResultsFlow.next(again)!!
        assertEquals(Intent.ACTION_VIEW, ad.action)
        assertEquals("cars.travelsite.example", ad.data?.host)
        assertEquals("Los Angeles", ad.data?.getQueryParameter("locName"))
        assertTrue(again.isFinishing)
    }

    @Test
    fun serverErrorShowsTheGenericAlertThatClosesTheScreen() {
        // Origin and destination in the same city: the server answers 400 with its error code.
        val results = ResultsFlow.search("New York, NY, USA", "Penn Station, New York, NY")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Something went wrong", shadowOf(dialog).title.toString())
        assertEquals(View.GONE, results.findViewById<View>(R.id.layout_no_results).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ResultsFlow.idle()
        assertTrue(results.isFinishing)
    }

    @Test
    fun expiredSearchSessionAsksToRefreshAndSearchesAgain() {
        val controller = Robolectric.buildActivity(QuariDexActivity::class.java,
            ResultsFlow.searchIntent("New York, NY, USA", "Boston, MA, USA")).setup()
        val results = ResultsFlow.loaded(controller.get())
        val main = shadowOf(Looper.getMainLooper())

        // The timer does not run while the screen is paused; resuming re-arms it with the time left.
        controller.pause()
        main.idleFor(Duration.ofMinutes(31))
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        controller.resume()
        main.idleFor(Duration.ofMinutes(30))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Refresh your results?", shadowOf(dialog).title.toString())

        // "Yes" searches again (the list is cleared first): with the server gone it now finds nothing.
        server.stop()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.idle()
        ResultsFlow.loaded(results)
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.layout_no_results).visibility)
    }
}
