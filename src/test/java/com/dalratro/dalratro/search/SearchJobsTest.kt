/*
 * Drives the search screen under Robolectric against the test server, one test per job, such as
 * the travel alert, the place picker, the calendar, search validation, deep links, attribution and
 * the drawer. Each test launches the screen, lets the asynchronous work run through idle,
 * waitUntil or advance, and then checks views, started intents, stored preferences, caches and the
 * places held on app. State set before a launch, such as saved history, a last known location,
 * preferences or a stale cache file, is what the screen reads at start-up. Helpers such as launch,
 * tap, pickPlace and saveHistory carry the taps and setup.
 */
package com.dalratro.dalratro.search

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cache.CurrencyManager
import app.cache.PingManager
import app.cache.PricingCache
import app.util2.BuildInfo
import app.util2.DateUtils
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.TestBackend.waitUntil
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.profile.ui.ProfileActivity
import com.dalratro.dalratro.profile.ui.SignUpActivity
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.dalratro.dalratro.search.widget.RoundtripSelector
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prefs.PreferencesProvider
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar

/** One test per job of the search screen, each from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest : WithServer() {

    /** Ping and capabilities, the sign-in presenter, exchange rates, the travel alert banner. */
    @Test
    fun startUpLoadsPingAndRatesAndShowsTheTravelAlert() {
        // Fixes the server's clock so that any answer it derives from the time is the same on
        // every run.
        server.setClock(Clock.fixed(Instant.parse("2027-01-10T12:00:00Z"), ZoneOffset.UTC))
        val activity = launch().get()

        // Ping and capabilities are checked right after launch without waiting. The exchange rates
        // below need waitUntil.
        assertTrue(PingManager.hasCapability("travelAlerts"))
        // The "accounts" capability went to the sign-in presenter, which stored it.
        assertTrue(PreferencesProvider.getPreferences(app, "Dalratro_account").getBoolean("account_enabled", false))
        // The safe calls treat a missing result or rates map as not loaded yet, so the wait keeps
        // polling until rates arrive.
        waitUntil { CurrencyManager.getExchangeRates()?.result?.rates?.isNotEmpty() == true }

        val alert = activity.findViewById<View>(R.id.travel_alert)
        // The banner stays hidden until the alert reply arrives, so the test polls for it.
        waitUntil { alert.visibility == View.VISIBLE }
        assertTrue(text(activity, R.id.alertDescription).startsWith("Winter weather may delay"))
        assertEquals("Learn more ›", text(activity, R.id.learnMoreText))

        activity.tap(R.id.alertContainer)
        // nextStartedActivity takes the intent off the queue, so a later check sees only newer
        // starts.
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://travel.example/alerts/winter", link.dataString)

        activity.tap(R.id.dismissButton)
        // Dismissing hides the banner at once, so no wait is needed.
        assertEquals(View.GONE, alert.visibility)

        // The next start loads the same alert and keeps it hidden.
        val again = launch().get()
        // The filled description shows the alert was loaded again. The hidden banner then shows
        // the dismissal outlived the first activity.
        waitUntil { text(again, R.id.alertDescription).isNotEmpty() }
        assertEquals(View.GONE, again.findViewById<View>(R.id.travel_alert).visibility)
    }

    /** Typing gives the server's predictions, localities first; picking one loads its details; clear and cancel. */
    @Test
    fun placesOverlayPredictsPicksClearsAndCancels() {
        val activity = launch().get()
        val overlay = activity.findViewById<View>(R.id.places_overlay)

        pickPlace(activity, R.id.search_origin_view, "bos", "Boston, MA, USA")
        // The form shows only the short name, Boston, although the picked row read "Boston, MA,
        // USA".
        assertEquals("Boston", text(activity, R.id.search_origin_text))
        // The pick is stored on app, and the coordinates come from the details request.
        val origin = app.originPlace!!
        assertEquals("pl-city-BOS", origin.placeID)
        assertEquals(42.3601, origin.lat, 1e-6)
        assertTrue(origin.details.contains("Boston"))

        activity.tap(R.id.search_destination_view)
        idle()
        val input = activity.findViewById<EditText>(R.id.places_input)
        input.setText("new")
        // Predictions arrive asynchronously, so the test waits for the row instead of checking at
        // once.
        waitUntil { find(overlay, "New York, NY, USA") != null }
        val clear = activity.findViewById<View>(R.id.places_clear)
        assertEquals(View.VISIBLE, clear.visibility)
        // The clear button reacts to a raw ACTION_UP touch, so the test dispatches one at 0,0
        // instead of a click.
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
        assertEquals("", input.text.toString())
        // Empty input brings back the default list, which starts with the Current location row.
        assertNotNull(find(overlay, "Current location"))

        activity.tap(R.id.places_cancel)
        waitUntil { overlay.visibility == View.GONE }
        // Cancelling picks nothing, so the destination stays empty.
        assertEquals("", text(activity, R.id.search_destination_text))
    }

    /** The current-location row asks for the permission, then reverse-geocodes the location the device has. */
    @Test
    fun currentLocationRowUsesTheDeviceLocation() {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 42.35; longitude = -71.06; time = System.currentTimeMillis()
        }
        // The location is set before launch so the location lookup finds it when the row is
        // tapped.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val activity = launch().get()

        activity.tap(R.id.search_origin_view)
        idle()
        tapRow(activity.findViewById(R.id.places_overlay), "Current location")
        val request = shadowOf(activity).lastRequestedPermission
        // The request carries code 1001, and the callback below has to use the same code.
        assertEquals(1001, request.requestCode)

        // The user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant is not reported back on its own. The test grants both permissions on the
        // shadow app and then calls the callback with the same code and granted results.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        // The server reverse-geocodes 42.35, -71.06 to Boston, and the test waits for that reply.
        waitUntil { text(activity, R.id.search_origin_text) == "Boston" }
        assertEquals("pl-city-BOS", app.originPlace!!.placeID)
    }

    /** Recent places and recent trips come from the stored history; a trip sets both places and its dates. */
    @Test
    fun recentPlacesAndTripsComeFromHistory() {
        // Two saved searches. The one with timestamp 2_000 is the newer, which is why Philadelphia
        // comes back on the form.
        saveHistory(
            NYC_TO_BOS.apply { departDate = "2030-01-10"; returnDate = "2030-01-13"; timestamp = 1_000 },
            history("Philadelphia", "pl-city-PHL", 39.9526, -75.1652, "Washington", "pl-city-WAS", 38.9072, -77.0369,
                "2030-02-01", time = 2_000))
        val activity = launch().get()
        // The newest search is back on the form.
        assertEquals("Philadelphia", text(activity, R.id.search_origin_text))

        activity.tap(R.id.search_origin_view)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.places_list)
        // Each row gives the text of whichever of the three text views it has. Only rows laid out
        // as children are read.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
            .flatMap { row -> listOf(R.id.item_type_1_place_name, R.id.item_header_title, R.id.item_type_2_origin_place_name)
                .mapNotNull { row.findViewById<TextView>(it)?.text?.toString() } }
        assertEquals(listOf("Current location", "RECENT LOCATIONS", "Philadelphia", "New York", "Washington",
            "RECENT TRIPS", "Philadelphia", "New York"), rows)

        // A recent trip row is found by its date range. Tapping it sets both places and both
        // dates, and turns on round trip.
        tapRow(activity.findViewById(R.id.places_overlay), "Jan 10 - Jan 13")
        assertEquals("New York", text(activity, R.id.search_origin_text))
        assertEquals("Boston", text(activity, R.id.search_destination_text))
        // The form label adds the weekday to each date.
        assertEquals("Thu, Jan 10 - Sun, Jan 13", text(activity, R.id.search_date_text))
        assertTrue(activity.findViewById<RoundtripSelector>(R.id.roundtrip_selector).selectorState)
    }

    /** Swap exchanges origin and destination. */
    @Test
    fun swapExchangesOriginAndDestination() {
        saveHistory(NYC_TO_BOS)
        val activity = launch().get()
        assertEquals("New York", text(activity, R.id.search_origin_text))

        activity.tap(R.id.search_swap_button)
        idle()
        assertEquals("Boston", text(activity, R.id.search_origin_text))
        assertEquals("New York", text(activity, R.id.search_destination_text))
        // Swap exchanges the stored places on app as well as the labels.
        assertEquals("pl-city-BOS", app.originPlace!!.placeID)
        assertEquals("pl-city-NYC", app.destinationPlace!!.placeID)
    }

    /** The calendar highlights the route's great deals from aggregate/pricing; single date and range, confirm. */
    @Test
    fun calendarHighlightsGreatDealsAndSetsSingleAndRangeDates() {
        saveHistory(NYC_TO_BOS)
        val activity = launch().get()
        // The route key is null until both places are set. The cheapest-day flags are then fetched
        // for that key asynchronously.
        waitUntil { activity.getRouteKey() != null && PricingCache.getCheapestFlags(activity.getRouteKey()!!) != null }

        val calendar = activity.findViewById<View>(R.id.calendar_overlay)
        activity.tap(R.id.search_date_view)
        // The calendar's inner view with this id fades in, so alpha reaching 1 means it is fully
        // shown.
        waitUntil { calendar.findViewById<View>(R.id.places_overlay).alpha == 1f }
        assertEquals("Select this date", text(activity, R.id.calendar_confirm))

        // Filler cells from other months and unselectable days are left out.
        val days = dayCells(calendar).filter { it.isCurrentMonth && it.isSelectable }
        val deals = days.filter { isHighlighted(it) }
        assertTrue("some great-deal days are marked", deals.isNotEmpty())
        val flags = PricingCache.getCheapestFlags(activity.getRouteKey()!!)!!
        // Every highlighted day must be flagged true under its formatted date, the same key format
        // the search intent uses for dates.
        deals.forEach { assertEquals(true, flags[day(dateOf(it))]) }

        val deal = deals.first()
        deal.performClick()
        // A great-deal day brings up its title (which fades out again).
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.places_calendar_deal_title).visibility)
        idle()
        assertEquals(label(dateOf(deal)), text(activity, R.id.places_footer_calendar_text))
        activity.tap(R.id.calendar_confirm)
        waitUntil { calendar.findViewById<View>(R.id.places_overlay).visibility == View.GONE }
        assertEquals(label(dateOf(deal)), text(activity, R.id.search_date_text))

        // Range: two taps, then confirm.
        activity.tap(R.id.roundtripButton)
        activity.tap(R.id.search_date_view)
        waitUntil { calendar.findViewById<View>(R.id.places_overlay).alpha == 1f }
        assertEquals("Select these dates", text(activity, R.id.calendar_confirm))
        // The picker is re-initialised after each tap, so the second day is looked up again.
        val (firstDate, secondDate) = dayCells(calendar).filter { it.isCurrentMonth && it.isSelectable }.let { dateOf(it[1]) to dateOf(it[4]) }
        // isCurrentMonth keeps a filler cell with the same date from being clicked instead.
        for (date in listOf(firstDate, secondDate)) { dayCells(calendar).first { dateOf(it) == date && it.isCurrentMonth }.performClick(); idle() }
        activity.tap(R.id.calendar_confirm)
        waitUntil { calendar.findViewById<View>(R.id.places_overlay).visibility == View.GONE }
        assertEquals(label(firstDate) + " - " + label(secondDate), text(activity, R.id.search_date_text))

        // Opened again and confirmed without a tap, the range stays.
        activity.tap(R.id.search_date_view)
        waitUntil { calendar.findViewById<View>(R.id.places_overlay).alpha == 1f }
        // Reopening shows the stored range in the footer, and confirming with no tap keeps it.
        assertEquals(label(firstDate) + " - " + label(secondDate), text(activity, R.id.places_footer_calendar_text))
        activity.tap(R.id.calendar_confirm)
        waitUntil { calendar.findViewById<View>(R.id.places_overlay).visibility == View.GONE }
        assertEquals(label(firstDate) + " - " + label(secondDate), text(activity, R.id.search_date_text))
    }

    /** Round trip sets the return date to the next Sunday, one way clears it; the label follows. */
    @Test
    fun roundTripAndOneWaySetTheReturnDate() {
        val activity = launch().get()
        val depart = Calendar.getInstance()
        // The departure date defaults to today.
        assertEquals(label(depart.time), text(activity, R.id.search_date_text))

        activity.tap(R.id.roundtripButton)
        val sunday = DateUtils.advanceToSunday(depart)
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK))
        assertEquals(label(depart.time) + " - " + label(sunday.time), text(activity, R.id.search_date_text))
        // The return date on app matches the Sunday the helper computes from today.
        assertEquals(day(sunday.time), DateUtils.formatDate(app.returnDate))

        activity.tap(R.id.oneWayButton)
        assertEquals(label(depart.time), text(activity, R.id.search_date_text))
        // One way clears the return date on app to null, not just the label.
        assertNull(app.returnDate)
    }

    /** Search checks the places, saves the search and starts the results screen with its extras. */
    @Test
    fun searchChecksPlacesSavesHistoryAndStartsResults() {
        val activity = launch().get()
        val search = activity.findViewById<View>(R.id.search_button)

        search.performClick()
        // The origin is checked first, and the check only shows a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please choose where you are leaving from" }
        pickPlace(activity, R.id.search_origin_view, "new y", "New York, NY, USA")
        search.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please choose where you are going" }
        // Neither failed search started a screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        pickPlace(activity, R.id.search_destination_view, "bos", "Boston, MA, USA")

        search.performClick()
        val results = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, QuariDexActivity::class.java), results.component)
        assertEquals("pl-city-NYC", (results.getSerializableExtra("originPlace") as PlaceModel).placeID)
        assertEquals("Boston", (results.getSerializableExtra("destinationPlace") as PlaceModel).description)
        assertEquals(day(Calendar.getInstance().time), results.getStringExtra("departureDate"))
        // A one-way search passes an empty returnDate extra rather than leaving it out.
        assertEquals("", results.getStringExtra("returnDate"))

        // single() also proves the two failed searches saved nothing.
        val saved = storedHistory().single()
        assertEquals("New York", saved.originName)
        assertEquals("pl-city-BOS", saved.destinationPlaceID)
    }

    /** A deep link's places are resolved through maps/places once the conversion data arrives, and the search starts. */
    @Test
    fun deepLinkResolvesPlacesAndStartsTheSearch() {
        // The path carries the departure date, and opid and dpid carry the place ids.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel.example/search/2030-03-05?opid=pl-city-NYC&dpid=pl-city-PHL"))
        val activity = launch(link).get()

        // The search waits for this conversion callback before it resolves the places.
        deliverConversionData(mapOf("af_status" to "Organic", "is_first_launch" to true))

        // peekNextStartedActivity waits without taking the intent, which nextStartedActivity then
        // takes.
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == QuariDexActivity::class.java.name }
        val results = shadowOf(activity).nextStartedActivity
        assertEquals("New York", (results.getSerializableExtra("originPlace") as PlaceModel).description)
        assertEquals("pl-city-PHL", (results.getSerializableExtra("destinationPlace") as PlaceModel).placeID)
        assertEquals("2030-03-05", results.getStringExtra("departureDate"))
        // The resolved place name is also written back to the form.
        assertEquals("Philadelphia", text(activity, R.id.search_destination_text))
    }

    /** First-launch sign-up prompt, the version check with the cache cleaner, the install referrer. */
    @Test
    fun firstLaunchPromptVersionCheckAndInstallReferrer() {
        val stale = File(app.cacheDir, "mytrips/tixmytrips.cache").apply { parentFile!!.mkdirs(); writeText("old") }
        // A stored version that differs from the build's makes the version check clear the cache.
        PreferencesProvider.getPreferences(app, "Dalratro_version").edit().putString("version_name", "0.9").commit()
        val referrer = "utm_source=newsletter&utm_campaign=winter"
        installPlayStoreReferrer(referrer)

        val activity = launch().get()
        // The stale file is gone as soon as launch returns, so the cleaning runs during start-up.
        assertFalse(stale.exists())
        assertEquals(BuildInfo.getVersionName(), PreferencesProvider.getPreferences(app, "Dalratro_version").getString("version_name", null))
        // The referrer is read through a bound service. The test waits for the flag and then for
        // the attribution event carrying the raw referrer string.
        waitUntil { PreferencesProvider.getPreferences(app, "Dalratro_snowplow").getBoolean("referrer", false) }
        assertTrue(tracker.EventTracker.TRACKED.any { it is events.StructuredEventBuilder && it.category == "android_attribution" && it.property == referrer })

        deliverConversionData(mapOf("af_status" to "Organic", "is_first_launch" to true))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The first-launch flag is cleared when the sign-up prompt is shown.
        assertFalse(PreferencesProvider.getPreferences(app, "Dalratro_account").getBoolean("account_firstlaunch", true))

        // Shown once only.
        deliverConversionData(mapOf("af_status" to "Organic", "is_first_launch" to false))
        // Moves time on 3 s so that any delayed start would have run.
        advance(3_000)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** The drawer's items start My Trips and Profile, and Search comes back without the intro. */
    @Test
    fun drawerItemsStartMyTripsProfileAndSearch() {
        val activity = launch().get()
        openDrawerAndTap(activity, "My Trips")
        val myTrips = shadowOf(activity).nextStartedActivity
        assertEquals(MyTripsActivity::class.java.name, myTrips.component!!.className)
        // Leaving through the drawer finishes the search screen.
        assertTrue(activity.isFinishing)

        // Each next screen is built from the intent just started, so the drawer chain runs screen
        // by screen.
        val trips = Robolectric.buildActivity(MyTripsActivity::class.java, myTrips).setup().get()
        openDrawerAndTap(trips, "Profile")
        val profile = shadowOf(trips).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)

        val profileScreen = Robolectric.buildActivity(ProfileActivity::class.java, profile).setup().get()
        openDrawerAndTap(profileScreen, "Search")
        val back = shadowOf(profileScreen).nextStartedActivity
        assertEquals(SearchActivityKt::class.java.name, back.component!!.className)
        // This extra is what makes the search screen skip its intro.
        assertTrue(back.getBooleanExtra("navdrawer_switch", false))
        val search = Robolectric.buildActivity(SearchActivityKt::class.java, back).setup().get()
        idle()
        // From the drawer the form shows at once, without the intro.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.home_container).visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_overlay).visibility)
    }

    /** The background map gets the style, the markers of the chosen places and a camera over both. */
    @Test
    fun backgroundMapShowsMarkersForTheChosenPlaces() {
        saveHistory(NYC_TO_BOS)
        val activity = launch().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment
        var map: GoogleMap? = null
        fragment.getMapAsync { map = it }
        // The map arrives through a callback, so the test polls until it is set.
        waitUntil { map != null }

        val nyc = LatLng(40.7128, -74.0060)
        val bos = LatLng(42.3601, -71.0589)
        waitUntil { map!!.addedMarkers.map { it.position }.containsAll(listOf(nyc, bos)) }
        // Both markers use the same dot drawable.
        assertTrue(map!!.addedMarkers.all { it.icon.resourceId == R.drawable.homescreen_dot })
        assertNotNull(map!!.mapStyle)
        // Scroll gestures are off on this background map.
        assertFalse(map!!.uiSettings.isScrollGesturesEnabled)
        waitUntil { activity.findViewById<View>(R.id.map_overlay).visibility == View.GONE }

        // Once the camera has settled between the two places, the animated dot sits on the origin.
        val dot = activity.findViewById<View>(R.id.animated_origin)
        waitUntil {
            val p = map!!.projection.toScreenLocation(nyc)
            // The camera counts as settled when its position equals the last one in its history.
            // The dot's centre must then lie within 2 px of New York's screen position.
            map!!.cameraPosition == map!!.cameraHistory.last() && Math.abs(dot.x + dot.width / 2 - p.x) < 2
        }
        assertEquals(View.VISIBLE, dot.visibility)
        val camera = map!!.cameraPosition.target
        // The target lies within a box that holds both cities, between latitudes 40.7 and 42.4.
        assertTrue(camera.latitude in 39.0..44.0 && camera.longitude in -75.0..-70.0)
    }

    /** A Play Store on the device that answers the install-referrer service with [referrer]. */
    private fun installPlayStoreReferrer(referrer: String) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = component.packageName
            @Suppress("DEPRECATION")
            versionCode = 83_000_000
            // Both version fields are set to the same value, so either getter reads the same
            // version.
            longVersionCode = 83_000_000
        })
        pm.addServiceIfNotPresent(component)
        // The intent filter lets a bind by this action resolve to the component.
        pm.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val service = object : IGetInstallReferrerService.Stub() {
            // Every call answers with the referrer and fixed click and install timestamps,
            // ignoring the request.
            override fun c(request: Bundle?): Bundle = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", 1_700_000_000)
                putLong("install_begin_timestamp_seconds", 1_700_000_100)
                putBoolean("google_play_instant", false)
            }
        }
        // A bind to the component hands back this stub, so the referrer client gets the bundle
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service)
    }
}
