/*
 * Checks the search launcher's rules under Robolectric, using the helpers beside it and the server
 * that WithServer supplies. Each test starts the activity through launch() and then acts on the
 * form, on a link or on delivered conversion data. It reads the outcome back from the form's
 * texts, the history store or the next started activity. The history store and
 * app.originPlace/destinationPlace fill the form at start, so history is saved before launch and
 * launchFresh empties them first. The default time zone is JVM-wide and is put back in finally.
 */
package com.dalratro.dalratro.search

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.TestBackend.waitUntil
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.profile.ui.SignUpActivity
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The rules the search jobs rest on: checks before a search, dates, history ranking, links and campaigns. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest : WithServer() {

    /** Without a network the search stops at once; swap needs both places. */
    @Test
    fun searchNeedsANetworkAndSwapNeedsBothPlaces() {
        // Both places come from this saved trip when the form starts, so the missing network below
        // is the only thing that can stop the search.
        saveHistory(NYC_TO_BOS)
        val activity = launch().get()
        // A search that ran would store the trip again, so an unchanged timestamp after the tap
        // shows that nothing was written.
        val before = storedHistory().single().timestamp

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.tap(R.id.search_button)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(before, storedHistory().single().timestamp)

        // With the destination gone (a fresh form), swap leaves the origin where it is.
        val fresh = launchFresh()
        pickPlace(fresh, R.id.search_origin_view, "phil", "Philadelphia, PA, USA")
        fresh.tap(R.id.search_swap_button)
        assertEquals("Philadelphia", text(fresh, R.id.search_origin_text))
        assertEquals("", text(fresh, R.id.search_destination_text))
    }

    /** Round trip returns on the next Sunday (a week later from a Sunday); labels show the local day in any zone. */
    @Test
    fun roundTripReturnIsTheNextSundayAndLabelsUseTheLocalDay() {
        val zone = TimeZone.getDefault()
        // Kiritimati is UTC+14, so for most of each day its date is ahead of the UTC date, and a
        // label built on UTC would name the wrong day.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        try {
            val activity = launch().get()
            // Each pair is a departure weekday and the days to the expected return. Sunday to the
            // next Sunday is 7; Wednesday to Sunday, through Thursday, Friday and Saturday, is 4.
            for ((weekday, daysToSunday) in listOf(Calendar.SUNDAY to 7, Calendar.WEDNESDAY to 4)) {
                activity.tap(R.id.oneWayButton)
                val depart = pickDay(activity) { it.get(Calendar.DAY_OF_WEEK) == weekday }
                assertEquals(label(depart), text(activity, R.id.search_date_text))

                activity.tap(R.id.roundtripButton)
                // Calendar.getInstance takes the Kiritimati default, so the days are added on the
                // local calendar, not in UTC.
                val back = Calendar.getInstance().apply { time = depart; add(Calendar.DAY_OF_MONTH, daysToSunday) }.time
                assertEquals(label(depart) + " - " + label(back), text(activity, R.id.search_date_text))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Recent trips: higher priority first, then newest; three at most; the same trip once. Recent places: distinct, three at most. */
    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    fun recentHistoryIsRankedAndTrimmed() {
        // NYC_TO_BOS is a getter, so each use is a new item, and the two apply calls set
        // timestamps 100 and 600 on separate objects.
        saveHistory(
            NYC_TO_BOS.apply { timestamp = 100 },
            history("Philadelphia", "pl-city-PHL", 39.95, -75.16, "Washington", "pl-city-WAS", 38.9, -77.03, "2030-02-01", time = 500),
            history("Boston", "pl-city-BOS", 42.36, -71.05, "New York", "pl-city-NYC", 40.71, -74.0, "2030-03-01", time = 300, priority = 1),
            history("Los Angeles", "pl-city-LAX", 34.05, -118.24, "San Francisco", "pl-city-SFO", 37.77, -122.41, "2030-04-01", time = 400),
            NYC_TO_BOS.apply { timestamp = 600 })
        // Five saves give four rows because the repeated New York to Boston trip keeps one row.
        // The newest-search check below needs that row to carry 600, since at 100 Philadelphia
        // (500) would be newest.
        assertEquals(4, storedHistory().size)
        val activity = launch().get()
        // The form comes back with the newest search.
        assertEquals("New York", text(activity, R.id.search_origin_text))

        activity.tap(R.id.search_destination_view)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.places_list)
        val places = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.item_type_1_place_name)?.text?.toString() }
        val trips = (0 until list.childCount).map { list.getChildAt(it) }.mapNotNull { row ->
            row.findViewById<TextView>(R.id.item_type_2_origin_place_name)?.let { it.text.toString() + ">" + row.findViewById<TextView>(R.id.item_type_2_destination_place_name).text }
        }
        assertEquals(listOf("Current location", "Boston", "New York", "Philadelphia"), places)
        // Traced: Boston to New York has priority 1 and leads despite time 300. Then come New York
        // to Boston at 600 and Philadelphia at 500; Los Angeles at 400 is cut.
        assertEquals(listOf("Boston>New York", "New York>Boston", "Philadelphia>Washington"), trips)
    }

    /** A link without a destination id is no search link: the organic conversion data leads to the sign-up prompt instead. */
    @Test
    fun linkWithoutAPlaceIdStartsNoSearch() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel.example/search/2030-03-05?opid=pl-city-NYC"))
        val activity = launch(link).get()
        deliverConversionData(mapOf("af_status" to "Organic", "is_first_launch" to true))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("", text(activity, R.id.search_origin_text))
    }

    /** Campaign data sets places and date; the search starts only with perform_search "1", and hide_signup_screen keeps the prompt away. */
    @Test
    fun campaignDataSearchesOnlyWhenAsked() {
        val activity = launch().get()
        deliverConversionData(campaign("pl-city-BOS", "pl-city-NYC", performSearch = "0"))
        waitUntil { text(activity, R.id.search_destination_text) == "New York" }
        assertEquals("Boston", text(activity, R.id.search_origin_text))
        assertEquals(label(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2030-04-02")!!), text(activity, R.id.search_date_text))
        // Three seconds passes the 2.5 s delay of the sign-up prompt, so a null start below also
        // shows that hide_signup_screen kept the prompt away.
        advance(3_000)
        assertNull(shadowOf(activity).nextStartedActivity)

        deliverConversionData(campaign("pl-city-PHL", "pl-city-WAS", performSearch = "1"))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val results = shadowOf(activity).nextStartedActivity
        assertEquals(QuariDexActivity::class.java.name, results.component!!.className)
        assertEquals("2030-04-02", results.getStringExtra("departureDate"))
        assertEquals("Washington", text(activity, R.id.search_destination_text))
    }

    // ---- helpers ----

    private fun launchFresh(): SearchActivityKt {
        // launch() alone would refill the form from these remembered places and the history
        // database, so both are cleared first.
        app.originPlace = null
        app.destinationPlace = null
        app.deleteDatabase("recent_searches.db")
        return launch().get()
    }

    private fun campaign(from: String, to: String, performSearch: String) = mapOf(
        "is_first_launch" to "true", "date" to "2030-04-02", "opid" to from, "dpid" to to,
        "hide_signup_screen" to "1", "perform_search" to performSearch)

    /** Opens the calendar (one way), taps the first selectable day matching [which], confirms; returns that day. */
    private fun pickDay(activity: SearchActivityKt, which: (Calendar) -> Boolean): Date {
        // This places_overlay id is looked up inside the calendar overlay, so it finds the
        // calendar's card, not the places overlay of pickPlace.
        val calendar = activity.findViewById<View>(R.id.calendar_overlay)
        val card = calendar.findViewById<View>(R.id.places_overlay)
        activity.tap(R.id.search_date_view)
        waitUntil { card.alpha == 1f }
        // Cells of neighbouring months are skipped, and first takes the earliest matching
        // selectable day in grid order other than today.
        val cell = dayCells(calendar).filter { it.isCurrentMonth && it.isSelectable }
            .first { which(Calendar.getInstance().apply { time = dateOf(it) }) && !it.isToday }
        val date = dateOf(cell)
        cell.performClick()
        idle()
        assertEquals(label(date), text(activity, R.id.places_footer_calendar_text))
        activity.tap(R.id.calendar_confirm)
        waitUntil { card.visibility == View.GONE }
        return date
    }
}
