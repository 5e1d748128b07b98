/*
 * Runs one leg of a trip search, departure or return, and shows the results in a RecyclerView
 * backed by QuariDexAdapter. onCreate reads the intent extras, builds the toolbar and list, then
 * calls startSearch. startSearch clears all state and starts two price requests on background
 * threads, or loads a bundled sample in screenshot mode. Each response fetches missing carrier
 * details off the UI thread, then merges trips, stats and ranks on the UI thread while
 * loadingCount tracks the requests still pending. The filters, return-search and summary screens
 * report back through onActivityResult, which swaps or patches the trip list and rebuilds the
 * adapter. A handler timer prompts for a refresh when the session expires, and a layout listener
 * shortens place names until the title fits on one line.
 */
package com.dalratro.dalratro.quaridex.ui

import app.quaridex.QuariDexAdapter
import app.analytics.AnalyticsEvents
import app.analytics.AnalyticsManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseDrawerActivity
import app.cache.CarrierCache
import app.cache.CurrencyManager
import app.listeners.LivelinkListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.psearch.FeaturesModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.PSearchResponseModel
import com.dalratro.dalratro.model.psearch.PriceModel
import com.dalratro.dalratro.model.psearch.SourceModel
import com.dalratro.dalratro.model.psearch.StatsModel
import com.dalratro.dalratro.quaridex.view.FiltersSortingScrollView
import com.dalratro.dalratro.tripresultsfilters.ui.QuariDexFiltersActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import analytics.FacebookEventLogger as AppEventHelper
import kotlinx.android.synthetic.main.activity_trip_results.*
import app.livelink.LivelinkPresenter
import app.livelink.TripState
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.tripfilter.TripFilters
import app.garvodex.TripLinkHelper
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.DateUtils
import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The interface overrides near the end of the class receive sort choices, filter taps and livelink
 * outcomes. They reorder, prune or patch the same trips list that the search responses fill.
 */
class QuariDexActivity : BaseDrawerActivity(), FiltersSortingScrollView.SortSelectionListener, LivelinkListener {

  /**
   * These codes tell the two result paths apart in onActivityResult. livelinkRequestCode serves
   * both the return-search screen and the summary screen, so both results go through the same
   * branch.
   */
  private val filtersRequestCode = 1003
  private val livelinkRequestCode = 1004

  private val className = QuariDexActivity::class.java.simpleName

  /**
   * Parses the yyyy-MM-dd strings held in departureDate and returnDate. The parsed date is passed
   * to every QuariDexAdapter built here and is reformatted for the subtitle.
   */
  private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

  /**
   * The list the adapter displays. In-place changes are followed by notifyDataSetChanged. Wherever
   * trips is reassigned to another list, the code also builds a new QuariDexAdapter around it.
   */
  private var trips = ArrayList<MultiTripModel>()

  /**
   * putTrips assigns this.trips to this field, so after the first batch both names refer to one
   * list object. From then on the placeholder and later additions appear in both, and
   * resetTripList's two clear calls empty the same list.
   */
  private var unfilteredTrips = ArrayList<MultiTripModel>()

  // Partial response that come in via asynchronous api requests
  private var tripStats = HashMap<String, StatsModel>()

  /**
   * Keyed by trip_id and read only by the Recommended sort. A trip without an entry yields null,
   * and compareValues orders null before any number.
   */
  private var tripRanks = HashMap<String, Int>()

  /**
   * A marker entry that insertPlaceholderTrip puts into trips. contains and remove find it through
   * MultiTripModel's equals, while openFilters drops it by identity. Its trip_id is empty, which
   * matters for the duplicate check in putTrips.
   */
  @Suppress("FunctionName")
  private val placeholderTrip = MultiTripModel("", "", null, null, "", "", "",
      "", "", 0, "", "", "", 0.0, "", "MIX", "", "", "",
      "", 0, "", "", "", 0.0, "", 0.0,
      FeaturesModel(false, false, false, false, false, false,
          false, false, false, false, false, false, false, false,
          false, false, false, false),
      null, BigDecimal.valueOf(0L), HashMap<String, PriceModel>(),
      null, "", SourceModel(""),
      0, "RENTALCARS", null, null, null, "")

  /**
   * Set in startSearch from the advertising id and the current time. Both requests of one search
   * send the same value, and every analytics event includes it, so they can be grouped.
   */
  private var batchId = ""

  /**
   * This and the filter fields below are only carried to QuariDexFiltersActivity in openFilters
   * and read back in onActivityResult. No code here applies them to the list.
   */
  private var activeTimeFilter = Triple(true, true, true)

  private var activeVehicleFilter = ArrayList<Boolean>()

  /**
   * Starts from the intent extra (default true) and is then overwritten by the filters screen
   * result.
   */
  private var includeNearby = true

  private var activeDirectOnly = false

  private var enabledCarriers = ArrayList<String>()

  private var enabledDepartStations = ArrayList<String>()

  private var enabledArriveStations = ArrayList<String>()

  /**
   * fetchTripPrices sets these to false when a place has no details and coordinates are sent
   * instead. putTrips forwards them to the adapter, and nothing here sets them back to true.
   */
  private var originDetailsAvailable = true
  private var destinationDetailsAvailable = true

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, which is
   * the main thread, so refreshRunnable shows its dialog on the UI thread.
   */
  private val handler = Handler()

  /**
   * The wall-clock time at which the refresh prompt is due. Zero means no timer was ever
   * scheduled, which is the case in screenshot mode. onPause cancels the post, and onResume
   * reposts it from this value.
   */
  private var sessionExpiryMillis = 0L

  /**
   * In return mode, the livelink results gathered while the departure was chosen.
   * onLivelinkConfirmed puts them ahead of the return results before opening the summary.
   */
  private var departLivelinkResults = ArrayList<LinkResponseModel>()

  private val refreshRunnable = Runnable {
    showRefreshDialog()
  }

  /**
   * Created in setupViews around the modal overlay view. onTripSelected asks it to confirm a
   * selection, and its outcome comes back through the LivelinkListener overrides.
   */
  private var livelinkModalController: LivelinkPresenter? = null

  /**
   * The number of search requests still in flight. fetchTripPrices increments it before a request
   * starts and decrements it on the UI thread when the response lands. updateLoadingState treats
   * zero as finished.
   */
  var loadingCount = 0

  /**
   * Set from the filters result. Zero makes onActivityResult fall back to the unfiltered list, and
   * the value is shown on filtersSummaryView after each rebuild.
   */
  private var activeFilterCount = 0

  /**
   * Holds the last non-null error from any response and is cleared by resetTripList.
   * handleSearchError reads it only when loading ends with an empty list.
   */
  private var errorModel: ResponseErrorModel? = null

  /*
   * Search parameters
   */
  private lateinit var quariDexAdapter: QuariDexAdapter
  /**
   * The three lateinit fields are set in readIntentExtras. If a required extra is missing,
   * onCreate finishes before any later code reads them.
   */
  private lateinit var originPlace: PlaceModel
  private lateinit var destinationPlace: PlaceModel
  private lateinit var departureDate: String
  /**
   * Carried in from the previous screen. Once true, onLivelinkConfirmed reports a price drop
   * whatever the new livelink state says.
   */
  private var priceWentDown = false
  /**
   * Null or empty means a one-way search, so confirming a departure opens the summary instead of a
   * return search.
   */
  private var returnDate: String? = null
  /**
   * In return mode this comes from the intent, and its arrival time sets the earliest allowed
   * return departure. In departure mode onTripSelected assigns it.
   */
  private var departureTrip: MultiTripModel? = null
  private var isReturnTrip = false
  /**
   * When set, the screen reads a bundled JSON sample and skips the network requests, the analytics
   * and the session timer.
   */
  private var isScreenshotMode = false

  /**
   * State for the title-shrinking loop driven by TextLayoutListener. titleStartIndex is the
   * current character budget for each place name.
   */
  private var titleTruncated = false
  private var titleStartIndex = 0

  /*
   * Activity lifecycle
   */

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trip_results)

    // Must run before setupViews and startSearch, which read the lateinit places and the departure
    // date.
    val paramsOkay = readIntentExtras()

    if (!paramsOkay) {
      finish()
      return
    }

    // The toolbar has to exist before setupViews, because updateTitles hides its text children.
    // The adapter that setupViews creates is then replaced by resetTripList inside startSearch.
    setupToolbar()
    setupViews()

    startSearch()
  }

  /**
   * Cancelling the post here keeps the refresh dialog from appearing while the screen is in the
   * background. onResume reposts it with the time that remains.
   */
  override fun onPause() {
    super.onPause()
    cancelRefresh()
  }

  override fun onResume() {
    super.onResume()
    if (!isReturnTrip) {
      AnalyticsManager.trackScreenView("Departure Search Results Screen")
    } else {
      AnalyticsManager.trackScreenView("Return Search Results Screen")
    }
    // Recomputes the remaining time from the stored due time. For example, with 5 minutes left at
    // pause and a resume 2 minutes later, it posts for 3 minutes. If the due time has passed, it
    // posts with zero delay, so the dialog appears at once. scheduleExpiry stores the same due
    // time again.
    if (sessionExpiryMillis > 0) {
      val millisLeft = sessionExpiryMillis - System.currentTimeMillis()
      if (millisLeft < 0) {
        scheduleExpiry(0)
      } else {
        scheduleExpiry(millisLeft)
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Both branches below therefore see only a non-cancelled result that carries data.
    if (resultCode == Activity.RESULT_CANCELED || data == null) {
      return
    }
    if (requestCode == filtersRequestCode && resultCode == Activity.RESULT_OK) {
      // The filters screen returns each setting under the same key that openFilters sent it with.
      // List settings that are missing become empty lists.
      activeTimeFilter = data.getSerializableExtra("activeTimeFilter") as Triple<Boolean, Boolean, Boolean>
      activeVehicleFilter = data.getSerializableExtra("activeVehicleFilter") as? ArrayList<Boolean>
          ?: ArrayList()
      includeNearby = data.getBooleanExtra("includeNearby", true)
      activeDirectOnly = data.getBooleanExtra(
          "activeDirectOnly", false)
      enabledCarriers = data.getSerializableExtra("enabledCarriers") as? ArrayList<String>
          ?: ArrayList()
      enabledDepartStations = data.getSerializableExtra("enabledDepartStations") as? ArrayList<String>
          ?: ArrayList()
      enabledArriveStations = data.getSerializableExtra("enabledArriveStations") as? ArrayList<String>
          ?: ArrayList()
      activeFilterCount = data.getIntExtra("activeFilterCount", 0)

      // The filters screen hands its result list back through the application's multiTrips field,
      // not through the Intent. If that list is empty or absent, the method returns here, but the
      // filter settings read above are kept.
      val tripList = BuildInfo.getDalratroApplication(this)?.multiTrips as? ArrayList<MultiTripModel>
          ?: ArrayList()
      if (tripList.isEmpty()) {
        return
      }
      // Null out the trips list and stats list in the application
      BuildInfo.getDalratroApplication(this)?.multiTrips = null
      BuildInfo.getDalratroApplication(this)?.stats = null

      // Apply filters on the result set if active filters exist.
      if (activeFilterCount == 0) {
        // Reverts to the full result set, which is the list putTrips builds. The remove and insert
        // calls below keep exactly one placeholder in it.
        trips = unfilteredTrips
      } else {
        // The earliest allowed departure, in epoch milliseconds. In departure mode it is now. In
        // return mode it is the departure's arrival time, in seconds, multiplied by 1000, plus the
        // trip_additional_time resource read as milliseconds.
        val timeInterval: Long =
          if (!isReturnTrip) {
            System.currentTimeMillis()
          } else {
            getString(R.string.trip_additional_time).toLong() +
              departureTrip!!.arrive_datetime_utc * 1000
          }
        // Trips returned by the filters screen that depart before the cutoff are dropped again.
        trips = TripFilters.filterDepartingAfter(tripList, timeInterval)
      }

      // Removing before inserting leaves one placeholder at index 2, or at the end when there are
      // fewer than two trips, whatever the incoming list held.
      removePlaceholderTrip()
      insertPlaceholderTrip()
      // trips now refers to a different list, so a new adapter is built around it.
      quariDexAdapter = QuariDexAdapter(this, trips, tripStats, dateFormat.parse(departureDate))

      rvQuariDex.adapter = quariDexAdapter
      quariDexAdapter.notifyDataSetChanged()
      filtersSummaryView?.updateSummaries(trips)
      filtersSummaryView?.setNumActiveFilters(activeFilterCount)

    } else if (requestCode == livelinkRequestCode && resultCode == Activity.RESULT_OK) {
      // In return mode the chosen trip comes back in the result under returnTrip. In departure
      // mode it is the departureTrip set by onTripSelected. "not_set" matches no trip, so
      // scrollToTrip does nothing.
      val selectedTripId = if (isReturnTrip) {
        (data.extras?.get("returnTrip") as MultiTripModel?)?.trip_id ?: "not_set"
      } else {
        departureTrip?.trip_id ?: "not_set"
      }

      scrollToTrip(selectedTripId)

      val unavailableTrips = data.getStringArrayListExtra("UnavailableTrips")
          ?: ArrayList()

      removeUnavailableTrips(unavailableTrips)

      // A return-search screen may learn that departure trips are gone. It passes the unavailable
      // IDs to the departure screen and closes. Execution continues past finish(), so the
      // updatedTrips step below still runs and repeats these extras in its own result.
      val removeDepartureTrips = data.getBooleanExtra("RemoveDepartureTrips", false)
      if (removeDepartureTrips && isReturnTrip) {
        val respIntent = Intent()
        respIntent.putExtra("RemoveDepartureTrips", true)
        respIntent.putExtra("UnavailableTrips", unavailableTrips)
        setResult(Activity.RESULT_OK, respIntent)
        finish()
      }

      // Trips that cannot be matched to one in this list are sent back to the previous screen.
      val updatedTrips = data.extras?.get("updatedTrips")
          as ArrayList<MultiTripModel>? ?: ArrayList()

      // Each updated trip replaces the entry with the same trip_id. Trips with no match are
      // collected and handed back to the caller. The result is set even when every trip matched,
      // in which case the list is empty.
      if (updatedTrips.isNotEmpty()) {
        val tripsMissedByUpdate = ArrayList<MultiTripModel>()
        for (updatedTrip in updatedTrips) {
          val quariDexUpdated = updateTripInList(updatedTrip.trip_id, updatedTrip)
          if (!quariDexUpdated) {
            tripsMissedByUpdate.add(updatedTrip)
          }
        }

        val respIntent = Intent()
        respIntent.putExtra("updatedTrips", tripsMissedByUpdate)
        if (removeDepartureTrips && isReturnTrip) {
          respIntent.putExtra("RemoveDepartureTrips", true)
          respIntent.putExtra("UnavailableTrips", unavailableTrips)
        }
        setResult(Activity.RESULT_OK, respIntent)
      }
    }
  }

  /**
   * Sets up the action bar / toolbar view
   */
  private fun setupActionBar() {
    // The platform title is hidden because the screen uses its own title and subtitle views. Zero
    // elevation removes the toolbar shadow.
    supportActionBar?.setDisplayShowTitleEnabled(false)

    tvQuariDexSubtitle.visibility = View.VISIBLE
    toolbar.elevation = 0.0f
  }

  /**
   * Sets up the toolbar view
   */
  private fun setupToolbar() {
    // Back navigation goes through onBackPressed, so a toolbar tap behaves like the system back
    // key.
    setSupportActionBar(getToolbar())
    setupActionBar()
    getToolbar().setNavigationIcon(R.drawable.w_ic_back_button)
    getToolbar().setNavigationContentDescription("back")
    getToolbar().setNavigationOnClickListener { onBackPressed() }
  }

  /**
   * Sets up views
   */
  private fun setupViews() {
    // The adapter made here wraps the trips list, which is empty at this point. startSearch
    // replaces it right away through resetTripList.
    filtersSummaryView?.setup(this@QuariDexActivity)
    updateTitles()

    val layoutManager = LinearLayoutManager(this)
    rvQuariDex.layoutManager = layoutManager

    quariDexAdapter = QuariDexAdapter(this, trips, tripStats, dateFormat.parse(departureDate))
    rvQuariDex.adapter = quariDexAdapter

    val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
    val drawable = AppCompatResources.getDrawable(this@QuariDexActivity, R.drawable.w_shape_quaridex_divider)
    // The divider drawable is a bundled resource and is asserted non-null.
    dividerItemDecoration.setDrawable(drawable!!)
    rvQuariDex.addItemDecoration(dividerItemDecoration)
    rvQuariDex.setHasFixedSize(true)

    amenitiesView.hideAnimated(false)

    // Created only after the layout is inflated, because it needs the overlay view.
    livelinkModalController = LivelinkPresenter(this, livelink_modal_overlay)
  }

  /**
   * Picks the leg label and the matching date, and reformats that date from yyyy-MM-dd with the
   * pattern and locale from resources. In return mode it expects returnDate to be set, and a
   * malformed date string raises ParseException.
   */
  @Throws(ParseException::class)
  private fun updateSubtitle() {
    val subtitleFormat = getString(R.string.quaridex_subtitle)
    val journeyText: String
    val dateText: String
    if (isReturnTrip) {
      journeyText = getString(R.string.quaridex_return)
      dateText = SimpleDateFormat(getString(R.string.quaridex_date_format), ContextUtils.getLocale(this))
          .format(dateFormat.parse(returnDate))
    } else {
      journeyText = resources.getString(R.string.quaridex_departure)
      dateText = SimpleDateFormat(getString(R.string.quaridex_date_format), ContextUtils.getLocale(this))
          .format(dateFormat.parse(departureDate))
    }

    val subtitle = String.format(subtitleFormat, journeyText, dateText)

    tvQuariDexSubtitle.text = subtitle
  }

  @Throws(ParseException::class)
  private fun updateTitles() {
    // The return leg travels destination to origin, so the names are swapped. setTitleText also
    // attaches the listener that may shorten them later.
    if (!isReturnTrip) {
      val fromName = originPlace.description
      val toName = destinationPlace.description
      setTitleText(fromName, toName)
    } else {
      val fromName = destinationPlace.description
      val toName = originPlace.description
      setTitleText(fromName, toName)
    }

    updateSubtitle()
    // Default to not having a visible title.
    hideToolbarTitles()
  }

  /**
   * Called from onCreate and from the refresh dialog, so it must leave no state behind from an
   * earlier search. resetTripList clears the lists before any response can arrive.
   */
  private fun startSearch() {
    /*
     * Start and show
     */
    resetTripList()
    FirebaseCrashlytics.getInstance().setCustomKey("CURRENCY", CurrencyManager.activeCurrency)
    if (isScreenshotMode) {
      loadSampleSearchResults()
    } else {

      // Two requests run concurrently: first cached results only, then cached, jitted and routed
      // results. putTrips merges both by trip_id, and each one moves loadingCount, so the loader
      // stays until both finish.
      batchId = AnalyticsManager.advertisingId + "_" + System.currentTimeMillis()
      fetchTripPrices(
          cached = true,
          jitted = false,
          routed = false)
      fetchTripPrices(
          cached = true,
          jitted = true,
          routed = true)
      shareSearchResults()
      scheduleSessionExpiry()
    }

  }

  /**
   * Logs a view-search-results event with the route label, date and leg type. updateLoadingState
   * calls it each time loadingCount reaches zero.
   */
  private fun showShareDialog() {
    val from: String
    val to: String
    val date: String
    val type: TripType
    if (isReturnTrip) {
      from = destinationPlace.description
      to = originPlace.description
      date = returnDate ?: ""
      type = TripType.RETURN
    } else {
      from = originPlace.description
      to = destinationPlace.description
      date = departureDate
      type = TripType.DEPART
    }
    AnalyticsEvents.logViewSearchResults(this, from + " - " + to, date,
        from, to, type)
  }

  /**
   * Logs the search once per startSearch: the structured submitted event, the AppEventHelper
   * search, and the AnalyticsEvents search with the same route label.
   */
  private fun shareSearchResults() {
    val from: String
    val to: String
    val date: String
    val type: TripType
    if (isReturnTrip) {
      from = destinationPlace.description
      to = originPlace.description
      date = returnDate ?: ""
      type = TripType.RETURN
    } else {
      from = originPlace.description
      to = destinationPlace.description
      date = departureDate
      type = TripType.DEPART
    }
    logSearchSubmitted()
    AppEventHelper.trackSearch(this)
    AnalyticsEvents.logSearch(this, "$from - $to", date,
        from, to, type)
  }

  /**
   * Parses the bundled sample on the calling thread. Carrier lookups run in the background, and
   * the results are merged on the UI thread just like a network response. loadingCount is not
   * touched.
   */
  private fun loadSampleSearchResults() {
    val tripsAssetJson = application.assets.open("sample-psearch.json")
        .bufferedReader()
        .use { it.readText() }
    val response = Gson().fromJson(tripsAssetJson, PSearchResponseModel::class.java)
    doAsync {
      fetchCarrierDetails(response)
      uiThread {
        putTrips(response?.result)
        putTripStats(response?.meta?.trips?.stats)
        putTripRanks(response?.meta?.trips?.scores)
      }
    }
  }

  /**
   * Loads details for each carrier in the response that is not cached yet.
   */
  private fun fetchCarrierDetails(response: PSearchResponseModel?) {
    // Runs on a background thread because each getCarrier call is made synchronously. It gathers
    // distinct carrier IDs. For example, trip A with carrier X plus trip B with legs X, a
    // connection and Y gives the IDs X and Y.
    val carrierIDs = ArrayList<String>()
    val journeys = response?.result
    if (journeys != null) {
      for (journey in journeys) {
        if (journey.isMultiLegged) {
          // Skip if tripleg details aren't available for trip (trip may still be valid).
          val triplegs = journey.triplegs ?: continue
          // create a holder for legs that aren't connections
          val notConnections = ArrayList<MultiTripModel>()
          // adds triplegs that aren't connections to not connections arraylist
          for (tripLeg in triplegs) {
            if (!tripLeg.isConnection) {
              notConnections.add(tripLeg)
            }
          }
          // cycles non connections and adds carrier IDs if carrier id is not in the carrierID arraylist already
          for (leg in notConnections) {
            if (!carrierIDs.contains(leg.carrier)) {
              carrierIDs.add(leg.carrier)
            }
          }
        } else {
          if (!carrierIDs.contains(journey.carrier)) {
            carrierIDs.add(journey.carrier)
          }
        }
      }
    }
    // Only carriers missing from CarrierCache are requested. A null response logs a warning and
    // leaves that carrier uncached, so a later search asks for it again.
    for (id in carrierIDs) {
      if (!CarrierCache.hasCarrier(id)) {
        val carrierResponse = BuildInfo.getDalratroApplication(this)?.clientAPIManager?.getCarrier(id)
        if (carrierResponse == null) {
          Log.w(className, "Could not get response for: $id")
        } else {
          CarrierCache.putCarrier(id, carrierResponse.result)
        }
      }
    }
  }

  /**
   * Returns false after a toast and a log line when origin, destination or departure date is
   * missing. In screenshot mode it stops after those three, so the return fields keep their
   * defaults and the screen runs in departure mode.
   */
  private fun readIntentExtras(): Boolean {
    isScreenshotMode = intent.getBooleanExtra("isScreenshotMode", false)
    // extract trip parameters
    if (intent.extras?.get("originPlace") == null) {
      val errorMessage = getString(R.string.error_generic_message)
      Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
      AppLogger.log(className, "Missing intent value for originPlace")
      return false
    }
    originPlace = intent.extras?.get("originPlace") as PlaceModel
    if (intent.extras?.get("destinationPlace") == null) {
      val errorMessage = getString(R.string.error_generic_message)
      Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
      AppLogger.log(className, "Missing intent value for destinationPlace")
      return false
    }
    destinationPlace = intent.extras?.get("destinationPlace") as PlaceModel
    if (intent.getStringExtra("departureDate") == null) {
      val errorMessage = getString(R.string.error_generic_message)
      Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
      AppLogger.log(className, "Missing intent value for departureDate")
      return false
    }
    departureDate = intent.extras?.get("departureDate") as String
    if (isScreenshotMode) {
      return true
    }
    // Optional. It is present when this screen was opened by openReturnTripSearch.
    departureTrip = intent.extras?.get("departureTrip") as? MultiTripModel
    returnDate = intent.getStringExtra("returnDate")
    isReturnTrip = intent.getBooleanExtra("isReturnTrip", false)
    includeNearby = intent.getBooleanExtra("includeNearby", true)
    priceWentDown = intent.getBooleanExtra("priceWentDown", false)
    departLivelinkResults = intent.extras?.get("departLivelinkResults")
        as? ArrayList<LinkResponseModel> ?: ArrayList()
    return true
  }

  /**
   * Called on the UI thread after each response. It drops trips that depart before the cutoff and
   * trips whose ID is already listed, then appends the rest. For example, with a 10:00 cutoff, a
   * first batch of a at 09:00 and b at 11:00 adds b. A second batch of b and c at 12:00 then adds
   * only c.
   */
  @Synchronized
  private fun putTrips(trips: List<MultiTripModel>?) {
    if (trips == null) {
      return
    }

    // The same cutoff rule as in onActivityResult. depart_datetime_utc is in seconds, so it is
    // multiplied by 1000 before the comparison.
    @Suppress("NAME_SHADOWING") val timeInterval: Long =
      if (!isReturnTrip) {
        System.currentTimeMillis()
      } else {
        getString(R.string.trip_additional_time).toLong() +
          departureTrip!!.arrive_datetime_utc * 1000
      }

    val filteredTrips = ArrayList<MultiTripModel>()
    for (trip in trips) {

      val departTimeMillis = trip.depart_datetime_utc * 1000

      // Skip trips departing before the earliest acceptable time.
      if (departTimeMillis < timeInterval) {
        continue
      }

      filteredTrips.add(trip)
    }

    val addedTrips = ArrayList<MultiTripModel>()
    // The check runs against the current list, so two trips sharing an ID within one batch are
    // both added. Once the placeholder is present, its empty trip_id blocks any incoming trip
    // whose trip_id is empty.
    for (trip in filteredTrips) {
      if (!containsTripId(trip.trip_id)) {
        addedTrips.add(trip)
      }
    }

    var tripAdded = false
    for (trip in addedTrips) {
      this.trips.add(trip)
      tripAdded = true
    }

    // The flags set by fetchTripPrices reach the adapter before it redraws.
    quariDexAdapter.setExactMatchFlags(originDetailsAvailable, destinationDetailsAvailable)

    if (tripAdded) {
      quariDexAdapter.notifyDataSetChanged()
      // Update filters view to reflect new carriers, stations, etc.
      filtersSummaryView?.updateSummaries(this.trips)
      // From here on unfilteredTrips and trips refer to the same list object.
      unfilteredTrips = this.trips
    } else {
      quariDexAdapter.notifyDataSetChanged()
    }

    // New trips were appended after the placeholder, so it stays in place. This call only adds it
    // after the first non-empty batch.
    insertPlaceholderTrip()
  }

  /**
   * Removes a placeholder trip from the list of trips to display
   */
  private fun removePlaceholderTrip() {
    if (trips.contains(placeholderTrip)) {
      trips.remove(placeholderTrip)
    }
  }

  /**
   * Inserts a placeholder trip into the list of trips to display
   */
  private fun insertPlaceholderTrip() {
    // Does nothing on an empty list or when a placeholder is already present. With one trip the
    // list becomes the trip then the placeholder. With five trips the placeholder sits between the
    // second and third.
    if (!trips.contains(placeholderTrip) and !trips.isEmpty()) {
      if (2 > trips.size) {
        trips.add(placeholderTrip)
      } else {
        trips.add(2, placeholderTrip)
      }

      quariDexAdapter.notifyDataSetChanged()
    }
  }

  /**
   * Removes the pending refresh post, if any. Both onPause and scheduleExpiry call it.
   */
  private fun cancelRefresh() {
    handler.removeCallbacks(refreshRunnable)
  }

  /*
   * UI
   */

  private fun updateLoadingState() {
    // Loading starts at one request and ends at zero. At zero the loader is hidden, and an empty
    // list, which never holds the placeholder, is treated as a failed search. At one nothing
    // changes, so once the second request starts the loader stays up until both responses arrive.
    if (loadingCount == 0) {
      layout_searchLoadingAnimation.visibility = View.GONE
      filtersSummaryView?.setIsLoadingData(false)
      showShareDialog()
      if (trips.isEmpty()) {
        handleSearchError()
      }
    } else if (loadingCount > 1) {
      layout_searchLoadingAnimation.visibility = View.VISIBLE
      filtersSummaryView?.setIsLoadingData(true)
    }
    filtersSummaryView?.setNumActiveFilters(activeFilterCount)
  }

  /**
   * Opens the external search in a Custom Tab, then closes this screen.
   */
  fun openSearchAdAndFinish() {
    openLiveSearchAd()
    finish()
  }

  /**
   * Replaces the list with the no-results layout. Its two buttons either open the external search
   * and finish, or just finish.
   */
  fun showNoResultsView() {
    layout_searchLoadingAnimation.visibility = View.GONE
    rvQuariDex.visibility = View.GONE

    layout_no_results.visibility = View.VISIBLE
    layout_no_results.findViewById<TextView>(R.id.btn_try_new_route).setOnClickListener {
      openSearchAdAndFinish()
    }
    layout_no_results.findViewById<TextView>(R.id.btn_go_back).setOnClickListener {
      finishActivity()
    }
  }

  fun finishActivity() {
    finish()
  }

  /**
   * Each of the five named states shows the same no-results view.
   */
  private fun showSearchFailedState() {
    showNoResultsView()
  }

  private fun showRouteNotFoundState() {
    showNoResultsView()
  }

  private fun showSearchUnavailable() {
    showNoResultsView()
  }

  private fun showTripsExpiredState() {
    showNoResultsView()
  }

  private fun showNoTripsAvailable() {
    showNoResultsView()
  }

  /**
   * Confirming the dialog closes the screen.
   */
  private fun showGenericErrorDialog() {
    val message = getString(R.string.error_generic_message)

    alert(message, getString(R.string.error_generic_title)) {
      positiveButton(android.R.string.yes) { finish() }
    }.show()
  }

  /**
   * Skipped while the screen is finishing. Error codes 2101 to 2107 that are listed show the
   * no-results view, 3000 to 3002 show nothing, and any other code opens the generic dialog. Each
   * code is logged. For example, 2106 shows the no-results view and logs 2106. With no error model
   * it shows the same view and logs -1.
   */
  private fun handleSearchError() {
    if (!isFinishing) {
      errorModel?.let { error ->
        when (error.code) {
          2105 -> showSearchFailedState()
          2106 -> showRouteNotFoundState()
          2107 -> showTripsExpiredState()
          2103 -> showNoTripsAvailable()
          2102 -> showNoTripsAvailable()
          2101 -> showSearchUnavailable()
          3000, 3001, 3002 -> doNothing()
          else -> showGenericErrorDialog()
        }
        logNoResultsEvent(error.code)
      }
      if (errorModel == null) {
        showNoTripsAvailable()
        logNoResultsEvent(-1)
      }
    }
  }

  /**
   * An empty list of IDs changes nothing. Otherwise trips becomes a new list, which ends its
   * sharing with unfilteredTrips, and the adapter is rebuilt around it.
   */
  private fun removeUnavailableTrips(unavailableTrips: ArrayList<String>) {
    if (unavailableTrips.isEmpty()) {
      return
    }
    trips = filterOutTrips(trips, unavailableTrips) as ArrayList<MultiTripModel>
    quariDexAdapter = QuariDexAdapter(this, trips, tripStats, dateFormat.parse(departureDate))
    rvQuariDex.adapter = quariDexAdapter
    quariDexAdapter.notifyDataSetChanged()
    filtersSummaryView?.updateSummaries(trips)
    filtersSummaryView?.setNumActiveFilters(activeFilterCount)
  }

  /**
   * Returns the trips that use none of the given trip IDs, checking every
   * non-connection leg of multi-leg trips.
   */
  private fun filterOutTrips(trips: ArrayList<MultiTripModel>, tripIds: ArrayList<String>): List<MultiTripModel> {
    val remainingTrips = ArrayList<MultiTripModel>()
    for (trip in trips) {
      var keep = false
      // A multi-leg trip is dropped when any non-connection leg's ID is listed. Its own trip_id is
      // not checked, and with null triplegs it is kept. For example, with the IDs L2, a trip with
      // legs L1, a connection and L2 is dropped, and a single trip whose ID is L2 is also dropped.
      if (trip.isMultiLegged) {
        var legsAvailable = true
        val triplegs = trip.triplegs
        if (triplegs != null) {
          val notConnections = ArrayList<MultiTripModel>()
          for (tripLeg in triplegs) {
            if (!tripLeg.isConnection) {
              notConnections.add(tripLeg)
            }
          }
          for (leg in notConnections) {
            if (tripIds.contains(leg.trip_id)) {
              legsAvailable = false
            }
          }
        }
        keep = legsAvailable
      } else if (!tripIds.contains(trip.trip_id)) {
        keep = true
      }
      if (keep) {
        remainingTrips.add(trip)
      }
    }
    return remainingTrips
  }

  /**
   * Replaces the first entry with the matching trip_id and returns true. If none matches, it logs
   * and returns false. Each success rebuilds the adapter and refreshes the filter summary.
   */
  private fun updateTripInList(tripId: String, trip: MultiTripModel): Boolean {
    val index = trips.indexOfFirst { it.trip_id == tripId }
    if (index == -1) {
      AppLogger.log(className, "updateTrip: Failed to find Trip ID: $tripId")
      return false
    }
    trips[index] = trip
    quariDexAdapter = QuariDexAdapter(this, trips, tripStats, dateFormat.parse(departureDate))
    rvQuariDex.adapter = quariDexAdapter
    quariDexAdapter.notifyDataSetChanged()
    filtersSummaryView?.updateSummaries(trips)
    filtersSummaryView?.setNumActiveFilters(activeFilterCount)
    return true
  }

  /**
   * Joins the pairs in insertion order, since the map is a LinkedHashMap, and encodes each key and
   * value with Uri.encode. For example, a=1 and b="x y" give "a=1&b=x%20y".
   */
  fun buildQueryString(params: LinkedHashMap<String, String>): String {
    val builder = StringBuilder()
    for (key in params.keys) {
      if (builder.isNotEmpty()) {
        builder.append('&')
      }
      if (params[key] == null) {
        AppLogger.log("TravelApp", "Warning query param is null for key: $key")
        continue
      }
      builder.append(Uri.encode(key, "UTF-8"))
      builder.append('=')
      builder.append(Uri.encode(params[key], "UTF-8"))
    }
    return builder.toString()
  }

  @Suppress("SameParameterValue")
  private fun centerTitle(maxChars: Int) {
    val title = String.format(resources.getString(R.string.quaridex_title),
        originPlace.description,
        destinationPlace.description)
    val totalTitleLength = title.length

    val fromNameLength = originPlace.description.length
    val toNameLength = destinationPlace.description.length

    val difference = totalTitleLength - (fromNameLength + toNameLength)
    titleTruncated = true
    titleStartIndex = (totalTitleLength - difference - maxChars) / 2
    truncateTitles(titleStartIndex)
  }

  @Suppress("SameParameterValue")
  private fun truncateTitles(maxChars: Int) {
    var fromNameString = originPlace.description.substring(0, Math.min(originPlace.description.length, maxChars))
    if (fromNameString.length != originPlace.description.length) {
      fromNameString += "…"
    }
    var toNameString = destinationPlace.description.substring(0, Math.min(destinationPlace.description.length, maxChars))
    if (toNameString.length != destinationPlace.description.length) {
      toNameString += "…"
    }

    if (!isReturnTrip) {
      setTitleText(fromNameString, toNameString)
    } else {
      setTitleText(toNameString, fromNameString)
    }

  }

  /**
   * A new layout listener is attached after every text change, so each shortening step is measured
   * after the next layout pass.
   */
  private fun setTitleText(leftString: String, rightString: String) {
    val titleDefault = resources.getString(R.string.quaridex_title)
    val title = String.format(titleDefault, leftString, rightString)
    tvQuariDexTitle.text = title
    attachLayoutListener()
  }

  /**
   * Returns without attaching anything when the title view is absent.
   */
  private fun attachLayoutListener() {
    val titleView: TextView? = tvQuariDexTitle
    val observer = titleView?.viewTreeObserver ?: return
    observer.addOnGlobalLayoutListener(TextLayoutListener(titleView, this))
  }

  /**
   * Builds the query for an external car-rental search at the origin's coordinates and opens it in
   * a Custom Tab. Pickup is on the departure date, at 10:00:00, or two hours from now rounded down
   * to the hour when the departure is today. Drop-off is the return date, or the day after
   * departure, at 10:00:00.
   */
  fun openLiveSearchAd() {
    val params = LinkedHashMap<String, String>()
    val dfOut: SimpleDateFormat
    val dfOut2: SimpleDateFormat
    val dfIn = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    val today = DateUtils.formatDate(Calendar.getInstance())

    // Holds only when DateUtils.formatDate produces the same text as departureDate.
    val isToday = today == departureDate

    params["locID"] = "-1"
    params["locName"] = originPlace.description
    params["lat"] = "${originPlace.lat}"
    params["lng"] = "${originPlace.lng}"
    params["ftsKey"] = "-1"

    val pickUpDateString: String
    if (isToday) {
      val timeCal = Calendar.getInstance()
      timeCal.add(Calendar.HOUR_OF_DAY, 2)
      // The HH:00:00 pattern drops the minutes, so 14:35 plus two hours becomes 16:00:00.
      val hours = SimpleDateFormat("HH:00:00", Locale.UK).format(timeCal.time)
      dfOut2 = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
      pickUpDateString = "${dfOut2.format(dfIn.parse(departureDate))}+$hours"
    } else {
      dfOut = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
      pickUpDateString = dfOut.format(dfIn.parse(departureDate)) + "+10:00:00"
    }
    params["pickDate"] = pickUpDateString

    if (!returnDate.isNullOrEmpty()) {
      // Copied into a local val so the compiler can treat it as non-null.
      val returnDateValue = returnDate
      if (returnDateValue != null) {
        val returnDateCal = DateUtils.parseDate(returnDateValue)
        val returnDateStr = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(dfIn.parse(dfIn.format(
            returnDateCal.time)))
        params["dropDate"] = "$returnDateStr+10:00:00"
      }
    } else {
      // Set a 1 day Rent
      val dropCal = Calendar.getInstance()
      // For a departure date D, the drop date becomes D plus one day at 10:00:00.
      dropCal.time = dfIn.parse(departureDate)
      dropCal.add(Calendar.DATE, 1)

      val outputString = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(dfIn.parse(dfIn.format(dropCal.time)))
      params["dropDate"] = "$outputString+10:00:00"
    }

    params["searchType"] = ""
    params["driverAge"] = "30"
    params["affiliateCode"] = "YOUR_AFFILIATE_CODE"
    params["preflang"] = ContextUtils.getCountryCode(this)
    params["adplat"] = "searchadtestapp"
    params["adcamp"] = AnalyticsManager.domainUserId

    params.toString()

    val eventProperties = HashMap<String, Any?>()

    // Subtracts one to discount the placeholder from the count.
    eventProperties["totalTrips"] = trips.size - 1

    val jsonEventProps = Gson().toJson(eventProperties)

    AnalyticsManager.trackStructuredEvent("inline_search_ad", "click", "ad_clicked",
        jsonEventProps)

    val queryString = buildQueryString(params)
    val builder = CustomTabsIntent.Builder()
    builder.setShowTitle(true)
    val intent = builder.build()
    intent.launchUrl(this, Uri.parse("https://cars.travelsite.example/SearchRequest.do?$queryString"))
  }

  private fun containsTripId(tripId: String): Boolean {
    // A linear scan over the whole list, placeholder included.
    return trips.filter { t -> t.trip_id == tripId }.isNotEmpty()
  }

  /**
   * Hides each direct AppCompatTextView child of the toolbar by making it invisible and
   * transparent. showTitleViews reverses this once the title fits.
   */
  private fun hideToolbarTitles() {
    var index = 0
    while (index < getToolbar().childCount) {
      val view = getToolbar().getChildAt(index) as? AppCompatTextView
      if (view != null) {
        view.visibility = View.INVISIBLE
        view.alpha = 0f
      }
      ++index
    }
  }

  /**
   * With animations, each view fades to full opacity over 200 ms. Otherwise its alpha is set at
   * once.
   */
  private fun showTitleViews(animations: Boolean) {
    var index = 0
    while (index < getToolbar().childCount) {
      val view = getToolbar().getChildAt(index) as? AppCompatTextView
      if (view != null) {
        view.visibility = View.VISIBLE
        if (animations) {
          view.animate().alpha(1f).setDuration(200)
        } else {
          view.alpha = 1f
        }
      }
      ++index
    }
  }

  /**
   * The batch-id key and trip_type depend on the leg. The same property map goes to the structured
   * event, as JSON, and to AppsFlyer, as a map.
   */
  private fun logSearchSubmitted() {
    val eventProperties = HashMap<String, Any?>()
    if (isReturnTrip) {
      eventProperties["return_batch_id"] = batchId
      eventProperties["trip_type"] = "return"
      eventProperties["return_date"] = returnDate ?: ""
    } else {
      eventProperties["depart_batch_id"] = batchId
      eventProperties["trip_type"] = "depart"
    }
    eventProperties["origin_place_id"] = originPlace.placeID
    eventProperties["destination_place_id"] = destinationPlace.placeID
    eventProperties["depart_date"] = departureDate

    val jsonEventProps = Gson().toJson(eventProperties)
    AnalyticsManager.trackStructuredEvent("search_results", "submitted", "", jsonEventProps)

    AppsFlyerLib.getInstance().logEvent(this,
        "search_results_submitted", eventProperties)
  }

  /**
   * Called on the background thread for each response. tripsSize is zero when the response or its
   * result is null.
   */
  private fun logRetrieveResults(searchType: String, tripsSize: Int) {
    val eventProperties = HashMap<String, Any?>()
    if (isReturnTrip) {
      eventProperties["return_batch_id"] = batchId
      eventProperties["trip_type"] = "return"
      eventProperties["return_date"] = returnDate ?: ""
    } else {
      eventProperties["depart_batch_id"] = batchId
      eventProperties["trip_type"] = "depart"
    }
    eventProperties["origin_place_id"] = originPlace.placeID
    eventProperties["destination_place_id"] = destinationPlace.placeID
    eventProperties["depart_date"] = departureDate
    eventProperties["search_type"] = searchType
    eventProperties["num_trips"] = tripsSize

    val jsonEventProps = Gson().toJson(eventProperties)
    AnalyticsManager.trackStructuredEvent("search_results", "retrieve_results",
        "", jsonEventProps)
  }

  @Suppress("SameParameterValue")
  private fun buildSearchTypeLabel(cached: Boolean, jitted: Boolean, routed: Boolean): String {
    val labelParts = ArrayList<String>()
    if (cached) {
      labelParts.add("cached")
    }
    if (jitted) {
      labelParts.add("jitted")
    }
    if (routed) {
      labelParts.add("routed")
    }
    return labelParts.joinToString("|")
  }

  /**
   * errorCode is the server code, or -1 when no error model was received.
   */
  private fun logNoResultsEvent(errorCode: Int) {
    val eventProperties = HashMap<String, Any?>()
    if (isReturnTrip) {
      eventProperties["return_batch_id"] = batchId
      eventProperties["trip_type"] = "return"
      eventProperties["return_date"] = returnDate ?: ""
    } else {
      eventProperties["depart_batch_id"] = batchId
      eventProperties["trip_type"] = "depart"
    }
    eventProperties["origin_place_id"] = originPlace.placeID
    eventProperties["destination_place_id"] = destinationPlace.placeID
    eventProperties["depart_date"] = departureDate
    eventProperties["error_code"] = errorCode

    val jsonEventProps = Gson().toJson(eventProperties)
    AnalyticsManager.trackStructuredEvent("search_results", "no_results", "",
        jsonEventProps)
  }

  /*
   * UI Callbacks
   */

  private fun scheduleSessionExpiry() {
    // The session length is a string resource parsed as milliseconds.
    val millisLeft = getString(R.string.session_expiration_time).toLong()
    scheduleExpiry(millisLeft)
  }

  private fun scheduleExpiry(millisLeft: Long) {
    // Cancelling first leaves at most one refresh pending. Storing the absolute due time lets
    // onResume repost it with the remaining delay.
    cancelRefresh()
    handler.postDelayed(refreshRunnable, millisLeft)
    sessionExpiryMillis = System.currentTimeMillis() + millisLeft
  }

  private fun showRefreshDialog() {
    val message = getString(R.string.refresh_results_message)

    alert(message, getString(R.string.refresh_results_title)) {
      // Confirming reruns startSearch, which clears the list and starts a new session timer.
      positiveButton(android.R.string.yes) { startSearch() }
    }.show()
  }

  fun scrollToTrip(tripId: String) {
    // Does nothing when no trip has that ID.
    val position = trips.indexOfFirst { it.trip_id == tripId }
    if (position != -1) {
      rvQuariDex.scrollToPosition(position)
    }
  }

  /**
   * Resets the list of trips and updates the UI
   */
  private fun resetTripList() {
    // The lists are cleared in place, so a shared list is emptied too. Filter settings and
    // activeFilterCount are left as they are, while the summary view returns to its default
    // selection.
    errorModel = null
    trips.clear()
    unfilteredTrips.clear()
    tripStats.clear()
    tripRanks.clear()
    filtersSummaryView?.selectDefault()
    quariDexAdapter = QuariDexAdapter(this, trips, tripStats, dateFormat.parse(departureDate))
    rvQuariDex.adapter = quariDexAdapter
  }

  private fun fetchTripPrices(cached: Boolean, jitted: Boolean, routed: Boolean) {
    // The increment happens on the UI thread before the background work starts, so
    // updateLoadingState already counts this request.
    loadingCount++
    updateLoadingState()

    var departureDate = departureDate
    val originPlace: PlaceModel
    val destinationPlace: PlaceModel

    // The return leg searches from the destination back to the origin. It uses returnDate as the
    // depart date when that is set.
    if (!isReturnTrip) {
      originPlace = this@QuariDexActivity.originPlace
      destinationPlace = this@QuariDexActivity.destinationPlace
    } else {
      originPlace = this@QuariDexActivity.destinationPlace
      destinationPlace = this@QuariDexActivity.originPlace
      this@QuariDexActivity.returnDate?.let { departureDate = it }
    }

    val params = HashMap<String, Any?>()
    params["cached"] = cached
    params["jitted"] = jitted
    params["routed"] = routed
    params["batchId"] = batchId
    params["departDatetime"] = departureDate

    // Fall back to coordinates when place details are missing
    if (!originPlace.details.isEmpty()) {
      // The stored details string is parsed into a JSON tree, so it is serialized as a nested
      // object rather than a quoted string. Without details, the coordinates go under a different
      // key and the matching availability flag is cleared.
      params["originPlace"] = JsonParser().parse(originPlace.details)
    } else {
      val latLng: HashMap<String, Any?> = HashMap()
      latLng["lat"] = originPlace.lat
      latLng["lng"] = originPlace.lng

      params["originLatLng"] = latLng
      originDetailsAvailable = false
    }
    if (!destinationPlace.details.isEmpty()) {
      params["destPlace"] = JsonParser().parse(destinationPlace.details)
    } else {
      val latLng: HashMap<String, Any?> = HashMap()
      latLng["lat"] = destinationPlace.lat
      latLng["lng"] = destinationPlace.lng

      params["destLatLng"] = latLng
      destinationDetailsAvailable = false
    }

    params["currency"] = CurrencyManager.activeCurrency
    params["locale"] = ContextUtils.getLanguageTag(this)
    doAsync {
      // The request body is the params map serialized by Gson with HTML escaping turned off, so
      // characters such as < and & are written as they are.
      val searchResponse = BuildInfo.getDalratroApplication(this@QuariDexActivity)?.clientAPIManager?.getPSearch(GsonBuilder().disableHtmlEscaping().create().toJson(params))
      logRetrieveResults(buildSearchTypeLabel(cached, jitted, routed),
          searchResponse?.result?.size ?: 0)
      // Carrier details are cached before the trips reach the adapter.
      fetchCarrierDetails(searchResponse)
      uiThread {
        // The count is decremented and the error recorded before updateLoadingState, so an empty
        // final result is judged with the right count and error.
        loadingCount--
        setErrorModel(searchResponse?.error)
        putTrips(searchResponse?.result)
        putTripStats(searchResponse?.meta?.trips?.stats)
        putTripRanks(searchResponse?.meta?.trips?.scores)
        updateLoadingState()
      }
    }
  }

  /**
   * Filter settings travel as Intent extras. The unfiltered trips, without the placeholder, and
   * the stats are parked on the application object for the filters screen. The assigned values are
   * non-null, so the two checks fail only when no application object is returned.
   */
  private fun openFilters() {
    val intent = Intent(this@QuariDexActivity, QuariDexFiltersActivity::class.java)
    intent.putExtra("activeTimeFilter", activeTimeFilter)
    intent.putExtra("activeVehicleFilter", activeVehicleFilter)
    intent.putExtra("includeNearby", includeNearby)
    intent.putExtra("activeDirectOnly", activeDirectOnly)
    intent.putExtra("enabledCarriers", enabledCarriers)
    intent.putExtra("enabledDepartStations", enabledDepartStations)
    intent.putExtra("enabledArriveStations", enabledArriveStations)
    intent.putExtra("isReturnTrip", isReturnTrip)

    BuildInfo.getDalratroApplication(this)?.multiTrips = ArrayList(unfilteredTrips.filterNot { it === placeholderTrip })
    BuildInfo.getDalratroApplication(this)?.stats = tripStats
    if (BuildInfo.getDalratroApplication(this)?.multiTrips == null) {
      return
    }
    if (BuildInfo.getDalratroApplication(this)?.stats == null) {
      return
    }
    startActivityForResult(intent, filtersRequestCode)
  }

  private fun setErrorModel(error: ResponseErrorModel?) {
    // A null error never replaces an earlier one. If one request fails and the other returns
    // trips, the list is not empty and no error state is shown.
    if (error != null) {
      errorModel = error
    }
  }

  @Synchronized
  private fun putTripStats(stats: Map<String, StatsModel>?) {
    if (stats != null) {
      // Merges into the existing map, and a later response overwrites entries with the same key.
      tripStats.putAll(stats)
    }
  }

  @Synchronized
  private fun putTripRanks(ranks: Map<String, Int>?) {
    if (ranks != null) {
      tripRanks.putAll(ranks)
    }
  }

  /*
   * Listeners
   */

  override fun onFiltersClicked() {
    // Filters open only once no request is in flight, so they see the complete result set.
    if (loadingCount == 0) {
      openFilters()
    }
  }

  /**
   * A departure on a one-way search opens the summary, and a departure on a round trip opens the
   * return search. A return selection opens the summary with the stored departure and with the
   * departure livelink results placed before the return ones. In return mode nothing happens if
   * departureTrip is null.
   */
  override fun onLivelinkConfirmed(position: Int, trip: MultiTripModel,
                                    livelinkResults: ArrayList<LinkResponseModel>,
                                    livelinkState: TripState) {
    logSelectTrip(trip, trips.size, position)
    @Suppress("NAME_SHADOWING") var priceWentDown = livelinkState == TripState.PriceDown
    if (this.priceWentDown) {
      priceWentDown = true
    }
    if (!isReturnTrip) {
      if (returnDate.isNullOrEmpty()) {
        openSummary(trip, null, livelinkResults, priceWentDown)
      } else {
        openReturnTripSearch(trip, livelinkResults, priceWentDown)
      }
    } else {
      val departureTrip = departureTrip
      if (departureTrip != null) {
        val results = ArrayList<LinkResponseModel>()
        results.addAll(departLivelinkResults)
        results.addAll(livelinkResults)

        openSummary(departureTrip, trip, results, priceWentDown)
      }
    }
  }

  override fun onLinkResponses(
    livelinkResults: ArrayList<LinkResponseModel>,
    selectedTrip: MultiTripModel) {
    val tripToDisplay: MultiTripModel
    // Each non-connection leg with fresh data in livelinkResults is replaced in place inside the
    // selected trip's own leg list. A single trip is replaced as a whole. Anything without a match
    // keeps its old data.
    if (selectedTrip.isMultiLegged) {
      val triplegs = selectedTrip.triplegs ?: ArrayList()
      for (i in triplegs.indices) {
        if (!triplegs[i].isConnection) {
          //If we have a leg that's not marked as a connection,
          //we swap out the tripleg same as we would a trip
          TripLinkHelper.getTripData(
              triplegs[i].trip_id, livelinkResults)?.let { currentTrip ->
            triplegs[i] = currentTrip
          }
        }
      }
      tripToDisplay = selectedTrip
    } else {
      tripToDisplay = TripLinkHelper.getTripData(
          selectedTrip.trip_id, livelinkResults) ?: selectedTrip
    }
    updateTripInList(tripToDisplay.trip_id, tripToDisplay)
    scrollToTrip(selectedTrip.trip_id)
  }

  /**
   * Trips reported as failed are removed the same way as unavailable trips from a result.
   */
  override fun onTripsFailed(tripIds: ArrayList<String>) {
    removeUnavailableTrips(tripIds)
  }

  // Called when the user selects a new trip, requiring an availability request.
  fun onTripSelected(position: Int, selectedTrip: MultiTripModel) {
    // Screenshot mode goes straight to a sample summary and skips the availability check.
    if (isScreenshotMode) {
      openTripSummaryScreenshot()
      return
    }

    @Suppress("LocalVariableName") val selected_return_trip: MultiTripModel?

    if (isReturnTrip) {
      selected_return_trip = selectedTrip
    } else {
      departureTrip = selectedTrip
      selected_return_trip = null
    }

    // Confirmation starts only when a departure is known, which is the selected trip in departure
    // mode or the one from the intent in return mode.
    departureTrip?.let {
      livelinkModalController?.startConfirm(this, position,
          selectedTrip, it,
          selected_return_trip)
    }

  }

  override fun onSortSelected(type: FiltersSortingScrollView.SortOption) {
    // Sorts trips in place, placeholder included, then moves the placeholder back to index 2. Ties
    // keep a second key. For example, Cheapest with prices 30, 30 and 20 departing at 9, 8 and 10
    // gives 20 at 10, then 30 at 8, then 30 at 9. Recommended is ascending by rank, with unranked
    // trips first.
    when (type) {
      FiltersSortingScrollView.SortOption.Recommended -> {
        // Sort by rank value.
        trips.sortWith(Comparator { trip, tripRight -> compareValues(tripRanks[trip.trip_id],
            tripRanks[tripRight.trip_id]) })
      }
      FiltersSortingScrollView.SortOption.Cheapest -> {
        // Sort by price (lowest to highest), breaking ties by depart time (earliest to latest).
        trips.sortWith(compareBy(
            { it.getMultiTripPrice("USD") }, { it.depart_datetime_utc }))
      }
      FiltersSortingScrollView.SortOption.Earliest -> {
        // Sort by earliest time (earliest to latest), breaking ties by departure price (lowest to highest).
        trips.sortWith(
            compareBy(
                { it.depart_datetime_utc }, { it.getMultiTripPrice("USD") }))
      }
      FiltersSortingScrollView.SortOption.Latest -> {
        // Reverse sort by depart time (latest to earliest), breaking ties by price (lowest to highest).
        trips.sortWith(compareByDescending<MultiTripModel> { it.depart_datetime_utc }
            .thenBy { it.getMultiTripPrice("USD") })
      }
      FiltersSortingScrollView.SortOption.Fastest -> {
        // Sort by duration, breaking ties by depart time.
        trips.sortWith(compareBy(
            { it.arrive_datetime_utc - it.depart_datetime_utc }, { it.depart_datetime_utc }))
      }
      else -> {
      }
    }

    // Removing and reinserting the placeholder puts it back at index 2 after any sort moved it.
    removePlaceholderTrip()
    insertPlaceholderTrip()
    // Expanded rows are reset because their positions no longer match the new order.
    quariDexAdapter.resetExpandedTrips()
    quariDexAdapter.notifyDataSetChanged()
    rvQuariDex.smoothScrollToPosition(0)
  }

  /**
   * Opens the summary in screenshot mode with only the search parameters and no selected trip.
   */
  private fun openTripSummaryScreenshot() {
    val intent = Intent(this, TripSummaryActivity::class.java)
    intent.putExtra("departureDate", departureDate)
    intent.putExtra("originPlace", originPlace)
    intent.putExtra("destinationPlace", destinationPlace)
    intent.putExtra("isScreenshotMode", true)
    startActivity(intent)
  }

  /**
   * Starts another instance of this activity in return mode. Its result comes back under
   * livelinkRequestCode, where unavailable trips are removed and updated trips are merged.
   */
  private fun openReturnTripSearch(selectedDepartTrip: MultiTripModel,
                                   livelinkResults: ArrayList<LinkResponseModel>,
                                   priceWentDown: Boolean) {
    val intent = Intent(this@QuariDexActivity, QuariDexActivity::class.java)
    intent.putExtra("departureTrip", selectedDepartTrip)
    intent.putExtra("departureDate", departureDate)
    intent.putExtra("returnDate", returnDate)
    intent.putExtra("originPlace", originPlace)
    intent.putExtra("destinationPlace", destinationPlace)
    intent.putExtra("departLivelinkResults", livelinkResults)
    intent.putExtra("isReturnTrip", true)
    intent.putExtra("priceWentDown", priceWentDown)
    startActivityForResult(intent, livelinkRequestCode)
  }

  /**
   * Uses the same request code as the return search, so summary results are handled by the same
   * branch of onActivityResult.
   */
  fun openSummary(selectedDepartureTrip: MultiTripModel,
                  selectedReturnTrip: MultiTripModel?,
                  livelinkResults: ArrayList<LinkResponseModel>, priceWentDown: Boolean) {
    val tripSummaryIntent = Intent(this@QuariDexActivity, TripSummaryActivity::class.java)
    tripSummaryIntent.putExtra("departureTrip", selectedDepartureTrip)
    tripSummaryIntent.putExtra("departureDate", departureDate)
    tripSummaryIntent.putExtra("returnTrip", selectedReturnTrip)
    tripSummaryIntent.putExtra("returnDate", returnDate)
    tripSummaryIntent.putExtra("originPlace", originPlace)
    tripSummaryIntent.putExtra("destinationPlace", destinationPlace)
    tripSummaryIntent.putExtra("livelinkResults", livelinkResults)
    tripSummaryIntent.putExtra("priceWentDown", priceWentDown)
    startActivityForResult(tripSummaryIntent, livelinkRequestCode)
  }

  /**
   * Chosen for error codes 3000 to 3002, which leave the screen as it is.
   */
  private fun doNothing() {

  }

  /**
   * num_trips is the size passed in, which includes the placeholder. mobile_boarding is false when
   * the carrier is not in CarrierCache.
   */
  private fun logSelectResult(trip: MultiTripModel, tripNumber: Int, position: Int) {

    val eventProperties = HashMap<String, Any?>()
    eventProperties["trip_id"] = trip.trip_id
    if (isReturnTrip) {
      eventProperties["return_batch_id"] = batchId
      eventProperties["trip_type"] = "return"
    } else {
      eventProperties["depart_batch_id"] = batchId
      eventProperties["trip_type"] = "depart"
    }

    val tripPrice = trip.getMultiTripPrice("USD")

    eventProperties["price"] = tripPrice

    eventProperties["num_trips"] = tripNumber
    eventProperties["position"] = position

    val carrier = CarrierCache.getCarrier(trip.carrier)
    val hasMobileBoarding = carrier?.hasMobileBoarding() ?: false
    eventProperties["mobile_boarding"] = hasMobileBoarding

    val jsonEventProps = Gson().toJson(eventProperties)
    AnalyticsManager.trackStructuredEvent("search_results", "select_result", "",
        jsonEventProps)

    AppsFlyerLib.getInstance().logEvent(this,
        "search_results_select_result", eventProperties)
  }

  private fun logSelectTrip(trip: MultiTripModel, tripNumber: Int, position: Int) {
    logSelectResult(trip, tripNumber, position)
  }

  /*
   * Accessors for the helpers of this package (SearchTask, SearchCompleteHandler,
   * ResultsLoadedHandler, TextLayoutListener, RetryOnDismissListener).
   */
  internal fun forwardFetchCarriers(response: PSearchResponseModel?) = fetchCarrierDetails(response)
  /**
   * Each forwarder calls the matching private member unchanged. forwardGetTrips and
   * forwardGetTripStats return the live collections, so a caller that changes them changes this
   * activity's state directly.
   */
  internal fun forwardTripStats(stats: Map<String, StatsModel>?) = putTripStats(stats)
  internal fun forwardTripRanks(ranks: Map<String, Int>?) = putTripRanks(ranks)
  internal fun forwardAddTrips(trips: List<MultiTripModel>?) = putTrips(trips)
  internal fun forwardSetErrorModel(error: ResponseErrorModel?) = setErrorModel(error)
  internal fun forwardLogRetrieve(searchType: String, tripsSize: Int) = logRetrieveResults(searchType, tripsSize)
  internal fun forwardSearchTypeLabel(cached: Boolean, jitted: Boolean, routed: Boolean) =
    buildSearchTypeLabel(cached, jitted, routed)
  internal fun forwardUpdateLoadingState() = updateLoadingState()
  internal fun forwardGetTrips() = trips
  internal fun forwardGetTripAdapter() = quariDexAdapter
  internal fun forwardIsOriginDetailsAvailable() = originDetailsAvailable
  internal fun forwardIsDestinationDetailsAvailable() = destinationDetailsAvailable
  internal fun forwardSetUnfilteredTrips(trips: ArrayList<MultiTripModel>) { unfilteredTrips = trips }
  internal fun forwardGetTripStats() = tripStats
  internal fun forwardStartSearch() = startSearch()
  internal fun forwardIsTitleTruncated() = titleTruncated
  internal fun forwardSetTitleTruncated(truncated: Boolean) { titleTruncated = truncated }
  internal fun forwardShowTitleViews(animations: Boolean) = showTitleViews(animations)
  internal fun forwardSetTitleStartIndex(index: Int) { titleStartIndex = index }
  internal fun forwardGetTitleStartIndex() = titleStartIndex
  internal fun forwardTruncateTitles(maxChars: Int) = truncateTitles(maxChars)
  internal fun forwardCenterTitle(maxChars: Int) = centerTitle(maxChars)

  /**
   * Measures the title after layout and drives the shortening loop. The first overflow sets an
   * even budget through centerTitle. Each later overflow lowers the budget by one. The titles are
   * shown once the text fits or the budget reaches zero.
   */
  private inner class TextLayoutListener(
      private val mTextView: TextView,
      private val searchActivity: QuariDexActivity
  ) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
      // Removed first so each attach handles exactly one layout pass. setTitleText attaches a new
      // listener for the next step.
      mTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
      val layout = mTextView.layout ?: return
      // Characters of the title that do not fit on the first line
      val overflowChars = mTextView.text.length - (layout.getLineEnd(0) - layout.getEllipsisCount(0))
      if (overflowChars <= 0) {
        searchActivity.showTitleViews(true)
        return
      }
      if (!searchActivity.titleTruncated) {
        searchActivity.centerTitle(overflowChars)
      } else if (searchActivity.titleStartIndex > 0) {
        searchActivity.titleStartIndex = searchActivity.titleStartIndex - 1
        searchActivity.truncateTitles(searchActivity.titleStartIndex)
      } else {
        searchActivity.showTitleViews(true)
      }
    }

  }

}
