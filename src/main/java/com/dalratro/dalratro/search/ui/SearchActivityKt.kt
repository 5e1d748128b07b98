/*
 * Drives a trip search screen that collects an origin, a destination, a departure date and an
 * optional return date, then opens QuariDexActivity with them as intent extras. Every setter
 * writes the value to a field, to the application object and to the screen, and onCreate reads the
 * application object back so a search survives the activity. Deep links and EventBus conversion
 * events store place IDs and a travel date, which resolveDeepLinkPlaces turns into places in the
 * background before searching. The first onResume runs the ping, presenter and session start-up,
 * and later resumes replay a pending deep link. A search needs loaded exchange rates; when they
 * are missing, validateSearch requests them and exchangeRatesListener runs the search again once
 * they arrive.
 */
package com.dalratro.dalratro.search.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.account.AccountManager
import app.analytics.AnalyticsManager
import api.ExchangeRatesListener
import app.base.BaseDrawerActivity
import app.cache.CityCache
import app.cache.CurrencyManager
import app.cache.PingManager
import cache.TripResultsCache
import app.callback.AuthHandler
import callbacks.AuthCallback
import app.items.SortableItem
import app.mapoverlay.CalendarHost
import app.mapoverlay.RoundtripMapController
import prefs.PreferencesProvider
import recent.RecentSearchStore
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.ConversionData
import app.util2.DateUtils
import app.util2.FeatureFlags
import app.util2.ItineraryCacheCleaner

import com.airbnb.lottie.LottieAnimationView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.KeyManager
import com.dalratro.dalratro.model.ping.PingResponseModel
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.travelalerts.TravelAlertsResponseModel
import com.dalratro.dalratro.mytrips.view.RateShareView
import com.dalratro.dalratro.profile.ui.SignUpActivity
import com.dalratro.dalratro.search.view.CalendarView
import com.dalratro.dalratro.search.view.PlacesView
import com.dalratro.dalratro.search.widget.RoundtripSelector
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity

import io.intercom.android.sdk.Intercom

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Future

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Acts as CalendarHost and as the roundtrip selector's listener, so the overlays read and change
 * the search through the overridden getters and setters such as getDepartDate, setPlaces and
 * onSelectionChanged.
 */
class SearchActivityKt : BaseDrawerActivity(), CalendarHost, RoundtripSelector.RoundtripSelectorListener {
    /**
     * Tag passed to AppLogger for this screen's search and permission logs.
     */
    internal val className = SearchActivityKt::class.java.simpleName

    /**
     * Scope for the auth and start-up coroutines; onDestroy cancels it, which ends any of them
     * still running.
     */
    private val coroutineScope = MainScope()
    /**
     * Log tag for every install referrer message in startInstallReferrerConnection.
     */
    private val referrerLogTag = "PlayInstallReferrer"
    /**
     * Preferences file and key that hold the boolean marking the install referrer as already sent
     * to analytics.
     */
    private val snowplowPrefsName = "Dalratro_snowplow"
    private val referrerKey = "referrer"
    /**
     * Null until initPresenter runs during loadInitialData, so every use goes through a safe call
     * and does nothing before then.
     */
    private var presenter: AccountManager? = null
    /**
     * Created in onCreate and again in setupViews; onScreenReady reads isIntercomEnabled from it.
     */
    private var analytics: FeatureFlags? = null

    /**
     * onResume checks this so the start-up path runs on the first resume only.
     */
    private var initialLaunch = true
    /**
     * Set only by the beta test-mode tap; startTripSearch then adds the isScreenshotMode extra.
     */
    private var screenshotMode = false
    /**
     * True after setPlaces, false after a manual origin or destination pick; the search button and
     * the exchange-rate retry pass its negation as saveHistory, so searches filled by setPlaces
     * skip the history.
     */
    private var skipAutoSearch = false
    /**
     * Read from the "navdrawer_switch" extra; when true, the first onResume shows the screen
     * straight away and skips loadInitialData.
     */
    private var navDrawerLaunched = false

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created in onCreate; setOriginView and setDestinationView check isInitialized before using
     * it, so they do not throw if they run earlier.
     */
    private lateinit var homescreenMapsView: RoundtripMapController

    /**
     * Null until a place is chosen, restored or resolved; validateSearch blocks the search while
     * either one is null.
     */
    private var originPlace: PlaceModel? = null
    private var destinationPlace: PlaceModel? = null
    /**
     * Defaults to the current time; a null returnDate means a one-way search.
     */
    private var departDate: Calendar = Calendar.getInstance()
    private var returnDate: Calendar? = null
    /**
     * Built in onCreate from a string resource and the user's locale; updateDateLabel formats with
     * it, so any date setter called before that assignment would throw.
     */
    private lateinit var mDateFormat: DateFormat

    // Deep link variables
    private var hasValidDeepLink: Boolean = false
    /**
     * Filled by parseDeepLink or parseConversionData; travelDate is later turned into a Calendar
     * with DateUtils.parseDate.
     */
    private var travelDate: String? = null
    private var originPlaceId: String? = null
    private var destinationPlaceId: String? = null

    /**
     * Both flags are only ever set to true, by parseConversionData when the matching value is "1".
     */
    private var hideSignUpScreen: Boolean = false
    private var performSearch: Boolean = false
    private var currency: String? = null
    private var affiliateId: String? = null

    // Retries the search once the exchange rates are available
    private val exchangeRatesListener = object : ExchangeRatesListener {
        // The rates callback may come off the main thread, so the retry moves to the UI thread,
        // because startTripSearch shows toasts and starts an activity.
        override fun onExchangeRatesLoaded() {
            runOnUiThread {
                startTripSearch(!skipAutoSearch)
            }
        }
    }

    /**
     * Handed to the presenter in initPresenter; each result goes to the presenter first, then the
     * follow-up coroutine runs on the main thread.
     */
    private val authHandler = object : AuthHandler {
        override fun onFailure(e: Exception) {
            presenter?.onAuthFailure()
            coroutineScope.launch(Dispatchers.Main) {
                authFailureCoroutine()
            }
        }

        override fun onSuccess() {
            presenter?.onAuthSuccess()
            coroutineScope.launch(Dispatchers.Main) {
                authSuccessCoroutine()
            }
        }

        override fun onSignOut() {
        }
    }

    override fun getSessionToken(): String {
        // The advertising ID joined to the current milliseconds, giving something like
        // "id_<millis>"; each call gives a new token, so the two place lookups in
        // resolveDeepLinkPlaces can send different ones.
        return AnalyticsManager.advertisingId + "_" + System.currentTimeMillis()
    }

    /**
     * The map controller has to exist and mDateFormat has to be set before setupViews, because
     * restoring saved places and dates sends them to the map and formats the date label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setupWindowFlags()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        homescreenMapsView = RoundtripMapController()
        homescreenMapsView.bindActivity(this)

        var appLinkIntent = this.intent
        var appLinkData = appLinkIntent.data

        // Only stores the link's IDs and date here; the search itself runs later from onResume or
        // from handleConversionData.
        if (appLinkData != null) {
            // Read the search parameters from the deep link
            parseDeepLink(appLinkData)
        }

        analytics = FeatureFlags(applicationContext)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Must come before setupViews: restoreSavedState calls setDepartDate, which formats the
        // label with this format.
        mDateFormat = SimpleDateFormat(
            getString(R.string.mytrips_date_format),
            ContextUtils.getLocale(this)
        )
        setupActionBar()
        readNavDrawerExtra()
        setupViews()
        setClickListeners()
        initCrashReporting()

        // The client must exist before requestLocation; passing false reads the last location
        // without adding a "current location" entry.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        requestLocation(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling after super stops pending auth and start-up coroutines from touching a
        // destroyed activity.
        coroutineScope.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        // Replaces the stored intent so later reads of intent see the new one; a valid link only
        // sets hasValidDeepLink, and the next onResume searches with it because initialLaunch is
        // already false.
        setIntent(intent)
        val appLinkData = intent.data
        if (appLinkData != null) {
            parseDeepLink(appLinkData)
        }
    }

    fun setupWindowFlags() {
        // Lets the window paint the status bar itself in black while the layout extends under it.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        )
        window.statusBarColor = Color.BLACK
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    private fun initCrashReporting() {
        // Beta builds also start the Distribute module; all other builds report crashes only. Both
        // use the key from KeyManager.
        if (BuildInfo.isBetaBuild) {
            AppCenter.start(
                application, KeyManager.getInstance().getAppCenterKey(),
                Crashes::class.java, Distribute::class.java
            )
        } else {
            AppCenter.start(
                application, KeyManager.getInstance().getAppCenterKey(),
                Crashes::class.java
            )
        }
    }

    private fun initPresenter() {
        // Runs once; later calls keep the same presenter. It is called from loadInitialData's
        // background thread.
        if (presenter == null) {
            presenter = AccountManager(this)
            presenter?.initialize(this, authHandler)
        }
    }

    private suspend fun initWithAnonymousAuth(): Future<Unit> = withContext(Dispatchers.IO) {
        // withContext only switches to the IO pool to start the job; the action runs in doAsync
        // and the Future is returned without waiting for it.
        doAsync {
            UpdateApplicationAction(this@SearchActivityKt).invoke(this)
        }
    }

    private suspend fun initWithLoggedInAuth(): Future<Unit> = withContext(Dispatchers.IO) {
        // Same pattern as initWithAnonymousAuth, but it runs the logged-in update action.
        doAsync {
            UpdateWithDetailsAction(this@SearchActivityKt).invoke(this)
        }
    }

    private fun checkAppVersion() {
        val settings = PreferencesProvider.getPreferences(this, "Dalratro_version")
        val versionName = BuildInfo.getVersionName()
        // Runs on every onStart. A stored name that differs from the current one, including the
        // "not_set" default on a first run, clears the itinerary cache, saves the new name and
        // resets the feedback prompts.
        if (settings.getString("version_name", "not_set") != versionName) {
            ItineraryCacheCleaner.clear(applicationContext)
            val editor = settings.edit()
            editor.putString("version_name", versionName)
            editor.apply()
            RateShareView.resetFeedbackPreferences(this)
        }
    }

    private fun setupActionBar() {
        // The toolbar stays without a title, and the home container stays hidden until
        // onScreenReady or onResume shows it.
        setSupportActionBar(toolbar)
        toolbar.title = ""
        toolbar.subtitle = ""
        setHomeVisibility(false)
    }

    private fun restoreLastSearch() {
        // Skips when restoreSavedState already set either place, so the application's copy wins
        // over the history.
        if (originPlace != null || destinationPlace != null) return

        val store = RecentSearchStore(this)
        val allSearches = store.getAllSearches()
        if (allSearches.isNotEmpty()) {
            // Restores only the places from the last stored entry; the dates keep whatever
            // restoreSavedState set or their defaults.
            val item = allSearches.last()

            val searchOrigin = PlaceModel()
            searchOrigin.description = item.originName
            searchOrigin.details = item.originDetails
            searchOrigin.lat = item.originLat
            searchOrigin.lng = item.originLng
            searchOrigin.placeID = item.originPlaceID
            setOriginView(searchOrigin)

            val searchDestination = PlaceModel()
            searchDestination.description = item.destinationName
            searchDestination.details = item.destinationDetails
            searchDestination.lat = item.destinationLat
            searchDestination.lng = item.destinationLng
            searchDestination.placeID = item.destinationPlaceID
            setDestinationView(searchDestination)
        }
        // Closes the store whether or not it held any entries.
        store.close()
    }

    private fun restoreSavedState() {
        // Each of the four values is restored separately and only when the application object has
        // it, so a missing value keeps the field default.
        BuildInfo.getDalratroApplication(this)?.originPlace?.let {
            setOriginView(it)
        }
        BuildInfo.getDalratroApplication(this)?.destinationPlace?.let {
            setDestinationView(it)
        }
        BuildInfo.getDalratroApplication(this)?.departureDate?.let {
            setDepartDate(it)
        }
        BuildInfo.getDalratroApplication(this)?.returnDate?.let {
            setReturnDate(it)
        }
    }

    private fun setupViews() {
        // Replaces the FeatureFlags created in onCreate, this time built with the activity
        // context.
        analytics = FeatureFlags(this)

        findViewById<ImageView>(R.id.search_user_button).visibility = View.GONE

        // The order matters: saved state goes first, and restoreLastSearch then fills places only
        // when neither is set.
        restoreSavedState()
        restoreLastSearch()

        // Both overlays get this activity as host and start hidden.
        findViewById<PlacesView>(R.id.places_overlay).initialize(this, this)
        findViewById<PlacesView>(R.id.places_overlay).hideOverlay(false)

        findViewById<CalendarView>(R.id.calendar_overlay).attach(this, this)
        findViewById<CalendarView>(R.id.calendar_overlay).hideOverlay(false)

        (findViewById<View>(R.id.roundtrip_selector) as RoundtripSelector).setup(this)
    }

    private fun setDestinationView(place: PlaceModel?) {
        // A null place clears the text but does not reach the map; field, application and view
        // always get the same instance.
        findViewById<TextView>(R.id.search_destination_text).text = place?.description ?: ""
        if (place != null && this::homescreenMapsView.isInitialized) {
            homescreenMapsView.setDestinationPlace(place)
        }
        val app = BuildInfo.getDalratroApplication(this)
        app?.destinationPlace = place
        destinationPlace = place
    }

    private fun setOriginView(place: PlaceModel?) {
        findViewById<TextView>(R.id.search_origin_text).text = place?.description ?: ""
        // Same sync as setDestinationView: the text, the map when it is ready, the application
        // object and the field.
        if (place != null && this::homescreenMapsView.isInitialized) {
            homescreenMapsView.setOriginPlace(place)
        }
        val app = BuildInfo.getDalratroApplication(this)
        app?.originPlace = place
        originPlace = place
    }

    private fun setDepartDate(date: Calendar) {
        val app = BuildInfo.getDalratroApplication(this)
        // Keeps the given instance, not a copy; the calendar callbacks clone before calling this.
        // The label is refreshed right away.
        app?.departureDate = date
        departDate = date
        updateDateLabel()
    }

    /**
     * Null clears the return date everywhere and the label goes back to the departure date alone.
     */
    private fun setReturnDate(date: Calendar?) {
        val app = BuildInfo.getDalratroApplication(this)
        app?.returnDate = date
        returnDate = date
        updateDateLabel()
    }

    private fun readNavDrawerExtra() {
        // Missing extras count as false.
        navDrawerLaunched = intent.extras?.getBoolean("navdrawer_switch", false) ?: false
    }

    private fun updateSignInState(isEnabled: Boolean) {
        // With the accounts capability, accounts are turned on and the second argument is false;
        // without it, the second argument tells the presenter whether the network is connected.
        if (isEnabled) {
            presenter?.setAccountsEnabled(true, false)
        } else {
            if (ContextUtils.isNetworkConnected(this)) {
                presenter?.setAccountsEnabled(false, true)
            } else {
                presenter?.setAccountsEnabled(false, false)
            }
        }
    }

    /*** Deep links and install campaigns ***/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppsFlyerEvent(event: ConversionData) {
        // EventBus calls this on the main thread, and only while the activity is registered
        // between onStart and onStop.
        handleConversionData(event)
    }

    private fun handleConversionData(event: ConversionData) {
        // A complete conversion payload comes first, then a stored deep link, and the sign-up
        // prompt only when neither applies.
        if (parseConversionData(event)) {
            performSearchFromConversion()
        } else if (hasValidDeepLink) {
            performSearchFromLink()
        } else {
            showSignUpDelayed()
        }
    }

    private fun parseConversionData(event: ConversionData): Boolean {
        // Returns false at the first missing key or when the launch is not a first launch. Keys
        // read before a later missing one keep their new values: a payload with date and dpid but
        // no opid still overwrites travelDate and destinationPlaceId.
        val isFirstLaunch = event.data["is_first_launch"] ?: return false
        if (isFirstLaunch != "true") return false
        travelDate = event.data["date"] as String? ?: return false
        destinationPlaceId = event.data["dpid"] as String? ?: return false
        originPlaceId = event.data["opid"] as String? ?: return false
        // hide_signup_screen and perform_search must be present for a true result, but only the
        // value "1" sets their flags.
        val hideSignUp = event.data["hide_signup_screen"] ?: return false
        if (hideSignUp == "1") {
            hideSignUpScreen = true
        }
        val performSearchValue = event.data["perform_search"] ?: return false
        if (performSearchValue == "1") {
            performSearch = true
        }
        return true
    }

    private fun parseDeepLink(uri: Uri) {
        // For a link such as /search/<date>?opid=A&dpid=B, the date is the last path segment and
        // the place IDs come from the query.
        travelDate = uri.lastPathSegment
        currency = uri.getQueryParameter("cur")
        originPlaceId = uri.getQueryParameter("opid")
        destinationPlaceId = uri.getQueryParameter("dpid")
        affiliateId = uri.getQueryParameter("affiliateid") ?: ""

        // Only a link with all three values set to non-empty strings counts as valid; this method
        // never sets the flag back to false.
        if (!travelDate.isNullOrEmpty() && !originPlaceId.isNullOrEmpty() && !destinationPlaceId.isNullOrEmpty()) {
            hasValidDeepLink = true
        }
    }

    private fun showSignUpDelayed() {
        // Opens the sign-up check after 2500 ms on the looper of the calling thread.
        Handler().postDelayed({ showSignUpIfFirstLaunch() }, 2500)
    }

    private fun showSignUpIfFirstLaunch() {
        val settings = PreferencesProvider.getPreferences(this, "Dalratro_account")
        val firstLaunch = settings.getBoolean("account_firstlaunch", true)
        val accountEnabled = settings.getBoolean("account_enabled", false)
        // The prompt shows at most once: the first-launch flag is cleared before SignUpActivity
        // starts, and beta builds or accounts being off never show it.
        if (firstLaunch && accountEnabled && !BuildInfo.isBetaBuild) {
            val editor = settings.edit()
            editor.putBoolean("account_firstlaunch", false)
            editor.apply()
            startActivity(Intent(this, SignUpActivity::class.java))
        }
    }

    private fun performSearchFromConversion() {
        // The conversion search is always one-way; whether it starts depends on the perform_search
        // flag.
        if (!hideSignUpScreen) {
            showSignUpDelayed()
        }
        travelDate?.let {
            setDepartDate(DateUtils.parseDate(it))
            setReturnDate(null)
            resolveDeepLinkPlaces(isPerformSearch())
        }
    }

    private fun performSearchFromLink() {
        // Cleared first so a later onResume does not run the same link again; link searches always
        // start.
        hasValidDeepLink = false
        travelDate?.let {
            setDepartDate(DateUtils.parseDate(it))
            setReturnDate(null)
            resolveDeepLinkPlaces(true)
        }
    }

    private fun resolveDeepLinkPlaces(startSearch: Boolean) {
        // Nothing happens unless both place IDs are present.
        val originId = originPlaceId ?: return
        val destinationId = destinationPlaceId ?: return

        doAsync {
            // Lowercased tag, for example "fr-ca", sent with both lookups.
            val languageTag = ContextUtils.getLanguageTag(this@SearchActivityKt).lowercase(Locale.ROOT)

            val originParams = LinkedHashMap<String, String>()
            originParams["sessiontoken"] = getSessionToken()
            val originDetails = BuildInfo.getDalratroApplication(this@SearchActivityKt)?.clientAPIManager
                ?.getPlaces(languageTag, "google", originId, originParams)

            val destinationParams = LinkedHashMap<String, String>()
            destinationParams["sessiontoken"] = getSessionToken()
            val destinationDetails = BuildInfo.getDalratroApplication(this@SearchActivityKt)?.clientAPIManager
                ?.getPlaces(languageTag, "google", destinationId, destinationParams)

            // Starts the city and pricing lookups for the places already held.
            loadExchangeRatesAsync()

            uiThread {
                // When either lookup returns null, no place is set and no search starts.
                if (originDetails != null && destinationDetails != null) {
                    // The details come as PlacesResponseModel envelopes, which the action parses
                    // into both places before it starts the search.
                    ParsePlaceDetailsAction(originDetails, destinationDetails, startSearch, this@SearchActivityKt, originId, destinationId)
                        .invoke(this@SearchActivityKt)
                }
            }
        }
    }

    fun isPerformSearch(): Boolean {
        return performSearch
    }

    /*** Special setup for manual testing mode ***/

    private fun setupTestMode() {
        // Only beta builds react to the tap: it sets a fixed departure date, a currency from the
        // language tag and screenshot mode.
        findViewById<LottieAnimationView>(R.id.search_splash_switches).setOnClickListener {
            if (BuildInfo.isBetaBuild) {
                val date = DateUtils.parseDate("2019-04-22")
                setDepartDate(date)

                // Test mode: set active currency based on region
                val languageTag = ContextUtils.getLanguageTag(this@SearchActivityKt).lowercase(Locale.ROOT)

                // Full tags are matched first, so "fr-ca" gives CAD while plain "fr" gives EUR;
                // any other tag, such as "en-us", falls back to USD.
                val newCurrency = when (languageTag) {
                    "nl" -> "EUR"
                    "de" -> "EUR"
                    "fr" -> "EUR"
                    "es" -> "EUR"
                    "it" -> "EUR"
                    "hr" -> "HRK"
                    "pl" -> "PLN"
                    "fr-ca" -> "CAD"
                    "es-mx" -> "MXN"
                    else -> "USD"
                }
                CurrencyManager.setActiveCurrency(this@SearchActivityKt, newCurrency)

                screenshotMode = true
            }
        }
    }

    /*** UI utils ***/

    private fun swapPlaces() {
        // Only swap if both values have been filled
        if (originPlace != null && destinationPlace != null) {
            // A half turn around the button's centre over 200 ms, played with every swap.
            val rotateAnim = RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnim.duration = 200
            rotateAnim.interpolator = LinearInterpolator()
            findViewById<ImageView>(R.id.search_swap_button).startAnimation(rotateAnim)

            // The origin is copied before setOriginView replaces it; then each side receives a
            // copy of the other side's old place.
            originPlace?.let { origin ->
                val originModel = PlaceModel.copy(origin)
                destinationPlace?.let { setOriginView(PlaceModel.copy(it)) }
                setDestinationView(originModel)
            }
        }
    }

    override fun setPlaces(originPlace: PlaceModel, destinationPlace: PlaceModel, departDate: String, arriveDate: String?) {
        // Copies keep the views from sharing instances with the caller. The camera update waits
        // 300 ms after clearing the map.
        setOriginView(PlaceModel.copy(originPlace))
        setDestinationView(PlaceModel.copy(destinationPlace))
        homescreenMapsView.clearMap()
        Handler().postDelayed({ homescreenMapsView.updateCamera() }, 300)
        setDepartDate(DateUtils.parseDate(departDate))
        if (arriveDate != null) {
            setReturnDate(DateUtils.parseDate(arriveDate))
        } else {
            setReturnDate(null)
        }
        (findViewById<View>(R.id.roundtrip_selector) as RoundtripSelector).setSelectorMode(!arriveDate.isNullOrEmpty())
        skipAutoSearch = true
    }

    /*** Place callbacks ***/

    override fun getRouteKey(): String? {
        // Needs both place IDs and their cached city IDs, otherwise null. City IDs 12 and 34 give
        // "12_34".
        val originCityId = CityCache.getCityId(originPlace?.placeID ?: return null) ?: return null
        val destinationCityId = CityCache.getCityId(destinationPlace?.placeID ?: return null) ?: return null
        return "${originCityId}_$destinationCityId"
    }

    override fun setOriginPlace(originPlace: PlaceModel) {
        // A manual pick makes later searches save history again, redraws the map and starts the
        // city and pricing lookups for the new pair.
        setOriginView(PlaceModel.copy(originPlace))
        skipAutoSearch = false
        homescreenMapsView.clearMap()
        Handler().postDelayed({ homescreenMapsView.updateCamera() }, 300)
        loadExchangeRatesAsync()
    }

    override fun setDestinationPlace(destinationPlace: PlaceModel) {
        // Same flow as setOriginPlace, for the destination.
        setDestinationView(PlaceModel.copy(destinationPlace))
        skipAutoSearch = false
        homescreenMapsView.clearMap()
        Handler().postDelayed({ homescreenMapsView.updateCamera() }, 300)
        loadExchangeRatesAsync()
    }

    private fun updateDateLabel() {
        // Shows the departure date alone, or "depart - return" when a return date is set.
        val departString = mDateFormat.format(departDate.time)
        if (returnDate == null) {
            findViewById<TextView>(R.id.search_date_text).text = departString
        } else {
            val arriveString = mDateFormat.format(returnDate?.time)
            findViewById<TextView>(R.id.search_date_text).text = "$departString - $arriveString"
        }
    }

    private fun logSearchState() {
        // Logs the whole search just before the results screen opens.
        AppLogger.info(className, "Origin place: ${originPlace?.description}")
        AppLogger.info(className, "origin Place ID: ${originPlace?.placeID}")
        AppLogger.info(className, "Destination place: ${destinationPlace?.description}")
        AppLogger.info(className, "Destination Place ID: ${destinationPlace?.placeID}")
        AppLogger.info(className, "Departure date: ${DateUtils.formatDate(departDate)}")
        AppLogger.info(className, "Return date: ${DateUtils.formatDate(returnDate)}")
    }

    private fun setHomeVisibility(visible: Boolean) {
        if (visible) {
            findViewById<LinearLayout>(R.id.home_container).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.home_container).visibility = View.GONE
        }
    }

    private fun loadInitialData() {
        // Ping, capability check, presenter creation and sign-in state all run on a background
        // thread, in that order.
        doAsync {
            val app = BuildInfo.getDalratroApplication(this@SearchActivityKt)
            val pingResponse: PingResponseModel? = app?.clientAPIManager?.ping()

            AnalyticsManager.dispatchPingResponse(pingResponse)
            PingManager.setPing(pingResponse)
            // The accounts capability also picks the intro: onScreenReady animates it when true
            // and skips it when false.
            val pingHasCapability = PingManager.hasCapability("accounts")
            initPresenter()
            updateSignInState(pingHasCapability)

            // Moves to the main thread, because onScreenReady animates views.
            coroutineScope.launch(Dispatchers.Main) {
                onScreenReady(pingHasCapability)
                // Starts the session: sign-in with the stored provider when accounts are on.
                loadDataCoroutine(pingHasCapability)
            }
        }
    }

    private fun trackSwapClick() {
        // Structured analytics event sent after each tap on the swap button.
        AnalyticsManager.trackStructuredEvent("search", "click", "swap_origin_destination", "")
    }

    /*** Permissions ***/

    private fun requestLocation(requestDefaultPlace: Boolean) {
        // Both fine and coarse permissions must already be granted; otherwise this neither asks
        // for them nor reports anything.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Obtain the last known location
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->

                    // Got last known location or null
                    findViewById<PlacesView>(R.id.places_overlay)?.setLastLocation(location)
                    // The last known location may be null, and null is still passed to the places
                    // overlay.
                    AppLogger.info(className, "Fused Location update: ${location?.latitude},${location?.longitude}")

                    // Only after a fresh permission grant does it add a "current location" entry,
                    // which has only its description set.
                    if (requestDefaultPlace) {
                        val defPlace = PlaceModel()
                        defPlace.description = this@SearchActivityKt.getString(R.string.places_current_location)
                        findViewById<PlacesView>(R.id.places_overlay).addPlaceToAdapter(defPlace)
                    }
                }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Granted means exactly two results, both granted; anything else, including a
            // cancelled request with empty arrays, shows the no-location toast.
            1001 -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty())
                    && (grantResults.size == 2)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    AppLogger.info(className, "Location permission: Granted")

                    requestLocation(true)

                } else {
                    AppLogger.info(className, "Location permission: Denied")
                    Toast.makeText(this, getString(R.string.places_no_location_available), Toast.LENGTH_SHORT).show()
                }
                // Request 1001 is handled completely here and does not reach the base class.
                return
            }
            else -> {
                // Other requests are handled by the base class
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun setDepartDateFromCalendar(calendar: Calendar) {
        // Cloned so later changes to the calendar's own instance do not change the stored date.
        setDepartDate(calendar.clone() as Calendar)
    }

    override fun setReturnDateFromCalendar(calendar: Calendar?) {
        // A null calendar leaves the return date as it is; it is cleared only through
        // onSelectionChanged or setPlaces.
        if (calendar != null) {
            setReturnDate(calendar.clone() as Calendar)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes activity results on to the presenter after the base class has handled them.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadTravelAlerts() {
        // The language tag is read on the main thread, before the background work starts.
        val locale = ContextUtils.getLanguageTag(this@SearchActivityKt)

        doAsync {
            // Waits 2000 ms in the background before fetching; the result is passed to the alert
            // even when it is null.
            Thread.sleep(2000)
            val app = BuildInfo.getDalratroApplication(this@SearchActivityKt)
            val response: TravelAlertsResponseModel? = app?.clientAPIManager?.getTravelAlerts(locale)
            uiThread {
                showTravelAlert(response, this@SearchActivityKt)
            }
        }
    }

    override fun getDepartDate(): Calendar {
        // Returns the stored instance itself, not a copy.
        return departDate
    }

    override fun getReturnDate(): Calendar? {
        return returnDate
    }

    override fun showHomeView() {
        // Made visible before the fade-in, so the animation starts from the current alpha.
        toolbar.visibility = View.VISIBLE
        toolbar.animate().alpha(1.0f).setDuration(300).setListener(object: AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                toolbar.visibility = View.VISIBLE
            }
        })
        // Logs a screen view each time the home view returns.
        AnalyticsManager.trackScreenView("Search Screen")
    }

    override fun onSelectionChanged(roundTrip: Boolean) {
        // Round trip gives a default return date worked out from the departure date; one-way
        // clears it.
        if (roundTrip) {
            setReturnDate(DateUtils.advanceToSunday(departDate))
        } else {
            setReturnDate(null)
        }
        updateDateLabel()
    }

    override fun hideHomeView() {
        // Fades out over 300 ms and becomes GONE only when the animation ends.
        toolbar.animate().alpha(0.0f).setDuration(300).setListener(object: AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                toolbar.visibility = View.GONE
            }
        })
    }

    override fun onBackPressed() {
        // The back button will cancel any active overlay views
        if (findViewById<PlacesView>(R.id.places_overlay).visibility == View.VISIBLE) {
            findViewById<PlacesView>(R.id.places_overlay).hideOverlay()
        }
        // The calendar's card opens and closes; the CalendarView around it always stays shown.
        else if (findViewById<CalendarView>(R.id.calendar_overlay).findViewById<View>(R.id.places_overlay).visibility == View.VISIBLE) {
            findViewById<CalendarView>(R.id.calendar_overlay).hideOverlay()
        } else {
            super.onBackPressed()
        }
    }

    override fun getCurrentNavItem(): Int {
        // Reports this screen as drawer item 0.
        return 0
    }

    private fun startTripSearch(saveHistory: Boolean) {
        // Without a network connection it shows a toast and stops before validating.
        if (!ContextUtils.isNetworkConnected(this)) {
            val errorStr = getString(R.string.error_no_internet)
            Toast.makeText(this, errorStr, Toast.LENGTH_SHORT).show()
            return
        }

        if (!validateSearch()) return

        // The order matters: validation must pass before the search is saved to history or the
        // cached results are cleared.
        if (saveHistory) saveSearchToHistory()

        logSearchState()

        // Empties the shared results store so the results screen does not show an earlier search.
        TripResultsCache.getInstance().getStore().clear()

        val mainIntent = Intent(this, QuariDexActivity::class.java).apply {
            // Pass search parameters to the results activity
            putExtra("originPlace", originPlace as PlaceModel)
            putExtra("destinationPlace", destinationPlace as PlaceModel)
            putExtra("departureDate", DateUtils.formatDate(departDate))
            // The return date is formatted even when it is null, that is, for one-way trips.
            putExtra("returnDate", DateUtils.formatDate(returnDate))
            if (screenshotMode) {
                putExtra("isScreenshotMode", true)
            }
        }
        startActivity(mainIntent)
    }

    private fun validateSearch(): Boolean {
        // Place checks run only when currencies exist and the rate map is non-null and non-empty;
        // if any of these fails, it asks for rates and returns false.
        if (CurrencyManager.getCurrencies().size != 0) {
            if (CurrencyManager.getExchangeRates()?.result?.rates != null) {
                if (CurrencyManager.getExchangeRates()?.result?.rates?.size != 0) {
                    // A missing place shows a toast and does not request exchange rates.
                    if (originPlace == null) {
                        AppLogger.info(className, "No valid origin")
                        Toast.makeText(this, getString(R.string.search_no_origin), Toast.LENGTH_SHORT).show()
                        return false
                    }
                    if (destinationPlace == null) {
                        AppLogger.info(className, "No valid destination")
                        Toast.makeText(this, getString(R.string.search_no_destination), Toast.LENGTH_SHORT).show()
                        return false
                    }
                    return true
                }
            }
        }

        // Exchange rates are missing: request them and retry when they arrive
        BuildInfo.getDalratroApplication(this)?.clientAPIManager?.loadExchangeRates(exchangeRatesListener)
        return false
    }

    private fun saveSearchToHistory() {
        // Saves a new entry for every call, stamped with the current time and priority 0.
        val searchStore = RecentSearchStore(this)

        val searchModel = SortableItem()

        // A null place leaves that side of the entry unset.
        originPlace?.let { place ->
            searchModel.originName = place.description
            searchModel.originLat = place.lat
            searchModel.originLng = place.lng
            searchModel.originDetails = place.details
            searchModel.originPlaceID = place.placeID
        }

        destinationPlace?.let { place ->
            searchModel.destinationName = place.description
            searchModel.destinationLat = place.lat
            searchModel.destinationLng = place.lng
            searchModel.destinationDetails = place.details
            searchModel.destinationPlaceID = place.placeID
        }

        // Null return dates go through formatDate like startTripSearch does.
        searchModel.departDate = DateUtils.formatDate(departDate)
        searchModel.returnDate = DateUtils.formatDate(returnDate)

        searchModel.timestamp = System.currentTimeMillis()
        searchModel.priority = 0
        searchStore.save(searchModel)
        searchStore.close()
    }

    private fun fetchMissingCityIds() {
        // Calls the city endpoint on the calling thread for each place missing from CityCache; the
        // return value is not used here.
        originPlace?.let { place ->
            if (!CityCache.hasCity(place.placeID)) {
                BuildInfo.getDalratroApplication(this)?.clientAPIManager?.getCities(place.placeID)
            }
        }
        destinationPlace?.let { place ->
            if (!CityCache.hasCity(place.placeID)) {
                BuildInfo.getDalratroApplication(this)?.clientAPIManager?.getCities(place.placeID)
            }
        }
    }

    private fun loadExchangeRatesAsync(perform_search: Boolean = false) {
        // Both steps make network calls, so they run off the main thread. The city lookups go
        // first because updateFareWatch needs the city IDs.
        doAsync {
            fetchMissingCityIds()
            updateFareWatch()
        }
    }

    private fun updateFareWatch() {
        // The pricing window runs from now to two months later.
        val minCal = Calendar.getInstance()
        val maxCal = Calendar.getInstance().apply {
            add(Calendar.MONTH, 2)
        }

        val routeAB = LinkedHashMap<String, String?>().apply {
            // This return leaves updateFareWatch, not only apply, so without a route key no
            // pricing request is sent.
            put("c2c_id", getRouteKey() ?: return)
            put("depart_datetime_min", DateUtils.formatDate(minCal))
            put("depart_datetime_max", DateUtils.formatDate(maxCal))
            put("scope", "daily")
        }

        val app = BuildInfo.getDalratroApplication(this)
        // HTML escaping is turned off in the JSON body, and the LinkedHashMap keeps the keys in
        // the order they were inserted.
        app?.clientAPIManager?.getPricing(routeAB["c2c_id"], GsonBuilder().disableHtmlEscaping().create().toJson(routeAB))

        val routeBA = LinkedHashMap<String, String?>().apply {
            // Uses the same cached IDs as getRouteKey, so it is null only in the same cases.
            put("c2c_id", buildPlaceIdKeyReversed() ?: return)
            put("depart_datetime_min", DateUtils.formatDate(minCal))
            put("depart_datetime_max", DateUtils.formatDate(maxCal))
            put("scope", "daily")
        }

        val app2 = BuildInfo.getDalratroApplication(this)
        app2?.clientAPIManager?.getPricing(routeBA["c2c_id"], GsonBuilder().disableHtmlEscaping().create().toJson(routeBA))
    }

    fun buildPlaceIdKeyReversed(): String? {
        // Same lookups as getRouteKey with the order swapped: cities 12 and 34 give "34_12".
        val srcCityId = CityCache.getCityId(originPlace?.placeID ?: return null) ?: return null
        val dstCityId = CityCache.getCityId(destinationPlace?.placeID ?: return null) ?: return null
        return "${dstCityId}_${srcCityId}"
    }

    private fun onScreenReady(requestDefaultPlace: Boolean) {
        // Logs the screen view, then starts travel alerts when the ping allows them, the city and
        // pricing lookups, and Intercom push handling when the flag is on.
        AnalyticsManager.trackScreenView("Search Screen")

        if (PingManager.hasCapability("travelAlerts")) {
            loadTravelAlerts()
        }

        loadExchangeRatesAsync(true)
        if (analytics?.isIntercomEnabled == true) {
            Intercom.client().handlePushMessage()
        }

        if (requestDefaultPlace) {
            // Fade out the intro overlay and fade in the home view
            findViewById<LottieAnimationView>(R.id.search_splash_switches).playAnimation()
            findViewById<LottieAnimationView>(R.id.search_splash_logo).playAnimation()

            // The overlay and the home container both wait 667 ms and fade over 833 ms, so the
            // change is done after 1500 ms.
            findViewById<View>(R.id.search_overlay).animate()
                .alpha(0.0f)
                .setStartDelay(667)
                .setDuration(833)
                .setListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<View>(R.id.search_overlay).visibility = View.GONE
                    }
                })
            findViewById<LinearLayout>(R.id.home_container).apply {
                alpha = 0f
                visibility = View.VISIBLE
                animate()
                    .alpha(1f)
                    .setStartDelay(667)
                    .setDuration(833)
            }

        } else {
            // Without the animation, the home view shows at once and the splash logo is set to its
            // last frame and hidden.
            setHomeVisibility(true)
            findViewById<View>(R.id.search_overlay).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.search_splash_logo).progress = 1.0f
            findViewById<LottieAnimationView>(R.id.search_splash_logo).visibility = View.GONE
        }

        // Runs at the end of both the animated and the direct path.
        ContextUtils.checkForUpdate(this)
    }

    override fun onResume() {
        super.onResume()

        // The first resume runs the start-up path once; later resumes show the home view and run
        // any stored deep link.
        if (initialLaunch) {
            initialLaunch = false

            if (navDrawerLaunched) {
                onScreenReady(false)
            } else {
                loadInitialData()
            }
        } else {
            setHomeVisibility(true)

            if (hasValidDeepLink) {
                performSearchFromLink()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Registered here and unregistered in onStop, so conversion events arrive only while the
        // screen is started.
        EventBus.getDefault().register(this)
        checkAppVersion()

        // Starts a new referrer connection on every onStart; sending the referrer to analytics is
        // still limited by the stored flag.
        startInstallReferrerConnection()
    }

    private var installReferrerClient: InstallReferrerClient? = null

    /**
     * Reads the Play install referrer and forwards it to analytics once per install
     */
    private fun startInstallReferrerConnection() {
        // A new client replaces the stored one each time.
        installReferrerClient = InstallReferrerClient.newBuilder(this).build()
        installReferrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        AppLogger.info(referrerLogTag, "InstallReferrerResponse.OK")

                        // A null result is logged and ends the callback without touching the
                        // forwarded flag.
                        val details: ReferrerDetails? = installReferrerClient?.installReferrer
                        if (details == null) {
                            AppLogger.error(referrerLogTag, "referrerClient is null")
                            return
                        }
                        // A missing referrer becomes an empty string.
                        val referrerUrl = details.installReferrer ?: ""

                        val referrerClickTime = details.referrerClickTimestampSeconds
                        val appInstallTime = details.installBeginTimestampSeconds
                        val instantExperienceLaunched = details.googlePlayInstantParam

                        AppLogger.info(referrerLogTag, "referrerUrl: $referrerUrl")
                        AppLogger.info(referrerLogTag, "referrerClickTime: $referrerClickTime")
                        AppLogger.info(referrerLogTag, "appInstallTime: $appInstallTime")
                        AppLogger.info(referrerLogTag, "instantExperienceLaunched: $instantExperienceLaunched")

                        // End the connection after reading referrer
                        installReferrerClient?.endConnection()

                        // An empty referrer is only logged; it is still forwarded below and marks
                        // the flag.
                        if (referrerUrl.isEmpty()) {
                            AppLogger.warn(referrerLogTag, "referrerUrl is empty")
                        }

                        val bpw = PreferencesProvider.getPreferences(this@SearchActivityKt, snowplowPrefsName)
                        val referrerForwarded = bpw.getBoolean(referrerKey, false)
                        // The flag is stored after the first send, so later starts only log the
                        // referrer.
                        if (referrerForwarded == false) {

                            // Forward the install campaign only once
                            AppLogger.info(referrerLogTag, "Forwarding install campaigns: [ $referrerUrl ] for domainUserId [ ${AnalyticsManager.domainUserId} ]")
                            AnalyticsManager.setReferrer(referrerUrl)
                            val editor = bpw.edit()
                            editor.putBoolean(referrerKey, true)
                            editor.apply()
                        } else {
                            AppLogger.info(referrerLogTag, "Already forwarded install campaigns: $referrerUrl")
                        }
                    }
                    // These outcomes only log a warning; other response codes are ignored.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        AppLogger.warn(referrerLogTag, "InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        AppLogger.warn(referrerLogTag, "InstallReferrerResponse.SERVICE_UNAVAILABLE")
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Only logged; the client is not reconnected.
                AppLogger.info(referrerLogTag, "onInstallReferrerServiceDisconnected")
            }
        })
    }

    override fun onPause() {
        // Only calls the base class.
        super.onPause()
    }

    override fun onStop() {
        // Pairs with the registration in onStart.
        super.onStop()

        // Ensure the event bus subscriber is removed
        EventBus.getDefault().unregister(this)

    }

    private fun setClickListeners() {
        // Consume clicks while the intro overlay is shown
        findViewById<View>(R.id.search_overlay).setOnClickListener { view ->
        }

        // The flag tells the places overlay whether it is choosing the origin (true) or the
        // destination (false).
        findViewById<ConstraintLayout>(R.id.search_origin_view).setOnClickListener { view ->
            findViewById<PlacesView>(R.id.places_overlay).apply {
                showOverlay(view, true)
            }
        }

        findViewById<ConstraintLayout>(R.id.search_destination_view).setOnClickListener { view ->
            findViewById<PlacesView>(R.id.places_overlay).apply {
                showOverlay(view, false)
            }
        }

        findViewById<ImageView>(R.id.search_swap_button).setOnClickListener { view ->
            swapPlaces()
            trackSwapClick()
        }

        // Opens the calendar in the selector's current one-way or round-trip mode.
        findViewById<ConstraintLayout>(R.id.search_date_view).setOnClickListener { view ->
            val mode = (findViewById<View>(R.id.roundtrip_selector) as RoundtripSelector).selectorState
            findViewById<CalendarView>(R.id.calendar_overlay).showOverlay(view, mode)
        }

        findViewById<TextView>(R.id.search_button).setOnClickListener { view ->
            startTripSearch(!skipAutoSearch)
        }

        // Attaches the beta-only test-mode tap to the splash switches view.
        setupTestMode()
    }

    /*** What the search/ui helpers (session refresh, deep-link places, travel alert) use ***/

    internal val accountManager: AccountManager?
        get() = presenter

    /**
     * The view the travel alert action fills in.
     */
    internal val travelAlert: View
        get() = findViewById(R.id.travel_alert)

    /** The callback of a session refresh: an error dialog on failure, carrier preload on success. */
    internal fun getSearchCredentials(): AuthCallback = ErrorDialogHandler(this)

    /**
     * Only logs the flag; no state changes.
     */
    internal fun setDataLoaded(loaded: Boolean) {
        AppLogger.info(className, "Session data loaded: $loaded")
    }

    /** A signed-in user: the session is refreshed with the account's credentials. */
    internal suspend fun loadTripsData() = initWithLoggedInAuth()

    /** No signed-in user: an anonymous session. */
    internal suspend fun loadHomescreenData() = initWithAnonymousAuth()

    /**
     * Lets the helpers start a search with their own history choice.
     */
    internal fun startTripSearchStatic(saveHistory: Boolean) = startTripSearch(saveHistory)

    /** Places set through setPlaces keep their search out of the history, as the search button does. */
    internal val isTripSearchPending: Boolean
        get() = skipAutoSearch

    /** AsyncSearchTask's steps: the search kept in the application, then the server's start-up data. */
    internal fun loadLocalState() = runOnUiThread { restoreSavedState() }

    /**
     * Runs the same start-up work as the first onResume.
     */
    internal fun loadRemoteState() = loadInitialData()

    private fun showTravelAlert(response: TravelAlertsResponseModel?, activity: SearchActivityKt) {
        // Passes the response, which may be null, and this activity to the action.
        ShowTravelAlertAction(response, activity).invoke(activity)
    }
}
