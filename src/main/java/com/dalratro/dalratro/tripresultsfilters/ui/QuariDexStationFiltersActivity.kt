/*
 * Shows a station filter screen for one direction, departure or arrival, over the search results
 * held by the application. onCreate reads the incoming filter state from the intent, sets the
 * title, binds the stations selector to that direction's station filter model and runs
 * refreshResults once. Each station toggle from the selector updates the model and runs
 * refreshResults again. refreshResults chains the time, vehicle, nearby, direct-only, carrier and
 * station filters, marks the stations that are still active, and sets the results button to either
 * apply or reset. Leaving by back or by the button returns both enabled station lists in a
 * RESULT_OK intent, and applyFilters tells the caller whether to apply them.
 */
package com.dalratro.dalratro.tripresultsfilters.ui

import app.analytics.AnalyticsManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import app.base.BaseDrawerActivity
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.StatsModel
import com.dalratro.dalratro.tripresultsfilters.model.CarrierFiltersModel
import com.dalratro.dalratro.tripresultsfilters.model.StationFiltersModel
import com.dalratro.dalratro.tripresultsfilters.widget.StationsSelectorView
import app.tripfilter.TripFilters
import app.util2.BuildInfo
import app.epoxy.models.ViewIds

/**
 * Lets the user enable or disable the departure or arrival stations of the
 * trip results and shows how many trips match the current filters.
 */
class QuariDexStationFiltersActivity : BaseDrawerActivity(), StationsSelectorView.SelectorListener {

    /**
     * Full result list taken from the application; every refreshResults pass starts again from
     * this list.
     */
    private lateinit var psearchResults: ArrayList<MultiTripModel>
    /**
     * Stats keyed by string, used only by filterByExactMatch when nearby results are excluded.
     */
    private lateinit var psearchMetaTripsStats: HashMap<String, StatsModel>
    /**
     * Output of the latest refreshResults; getTripCount reports its size.
     */
    private var filteredTrips = ArrayList<MultiTripModel>()

    /**
     * Three time-of-day flags, passed to filterByTimeOfDay in the order first, second, third; all
     * are on by default.
     */
    private var activeTimeFilter = Triple(true, true, true)
    /**
     * Per-vehicle flags, passed to filterByVehicleType together with vehicleTypes.
     */
    private lateinit var activeVehicleFilter: ArrayList<Boolean>
    /**
     * When false, refreshResults keeps only the trips that pass filterByExactMatch.
     */
    private var includeNearby = true
    /**
     * When true, refreshResults keeps only the trips returned by filterSingleLeg.
     */
    private var directOnly = false
    /**
     * Only sets the trip_type analytics attribute and is forwarded to the selector's bind.
     */
    private var returnTrip = false
    /**
     * True means this screen edits departure stations and false means arrival stations; it picks
     * the filter model, the title, the analytics screen name and which active-station list the
     * selector gets.
     */
    private var departureStation = false
    /**
     * Only changes the title wording.
     */
    private var hasFlights = false
    /**
     * Trip count from the most recent refreshResults; setFilterResult checks it for zero.
     */
    private var resultCount = 0

    /**
     * Not edited here; only its enabled carriers feed filterByCarrier.
     */
    private var carrierFilters = CarrierFiltersModel()
    /**
     * Enabled departure stations sent back to the caller; rewritten from departStationFilters
     * after every refresh.
     */
    private lateinit var enabledDepartStations: ArrayList<String>
    /**
     * Both direction models feed filterByStations, but only the one matching departureStation is
     * bound to the selector and changed by toggles.
     */
    private var departStationFilters = StationFiltersModel()
    private var arriveStationFilters = StationFiltersModel()
    private lateinit var enabledArriveStations: ArrayList<String>
    /**
     * Vehicle type names, matched against activeVehicleFilter.
     */
    private lateinit var vehicleTypes: ArrayList<String>

    /**
     * Back leaves without applying: applyFilters is false, but both station lists are still
     * returned, and the result is set before super.onBackPressed finishes the activity.
     */
    override fun onBackPressed() {
        setFilterResult(false)
        super.onBackPressed()
        overridePendingTransition(
            R.anim.slide_from_left,
            R.anim.slide_to_right
        )
    }

    /**
     * Reads all of the current filter values passed in.
     */
    fun readIntentExtras() {
        // readIntentExtras must run before anything reads the lateinit fields; onCreate calls it
        // first.
        activeTimeFilter = intent.extras?.get("activeTimeFilter") as Triple<Boolean, Boolean, Boolean>
        activeVehicleFilter = intent.extras?.get("activeVehicleFilter") as ArrayList<Boolean>
        // When a key is absent, these defaults apply: nearby trips included and direct-only off.
        includeNearby = intent.getBooleanExtra("includeNearby", true)
        directOnly = intent.getBooleanExtra("activeDirectOnly", false)
        val enabledCarriers = intent.extras?.get("enabledCarriers") as ArrayList<String>
        carrierFilters = intent.extras?.get("carrierFilters") as CarrierFiltersModel
        departStationFilters = intent.extras?.get("departStationFilters") as StationFiltersModel
        arriveStationFilters = intent.extras?.get("arriveStationFilters") as StationFiltersModel
        enabledDepartStations = intent.extras?.get("enabledDepartStations") as ArrayList<String>
        enabledArriveStations = intent.extras?.get("enabledArriveStations") as ArrayList<String>
        vehicleTypes = intent.extras?.get("vehicleTypes") as ArrayList<String>
        // When this key is absent, the default false makes this an arrival station screen.
        departureStation = intent.getBooleanExtra("isDepartureStation", false)
        hasFlights = intent.getBooleanExtra("hasFlights", false)
        returnTrip = intent.getBooleanExtra("isReturnTrip", false)

        /* search results are held by the application; fall back to empty collections */
        psearchResults = BuildInfo.getDalratroApplication(this@QuariDexStationFiltersActivity)
            ?.multiTrips as? ArrayList<MultiTripModel> ?: ArrayList()
        // If the application or its stats are unavailable, or the stats are not a HashMap, an
        // empty map is used instead.
        psearchMetaTripsStats = BuildInfo.getDalratroApplication(this@QuariDexStationFiltersActivity)
            ?.stats as? HashMap<String, StatsModel> ?: HashMap()
    }

    /**
     * Passes the enabled stations back to the calling activity.
     *
     * @param applyFilters whether the calling activity should apply the filters
     */
    private fun setFilterResult(applyFilters: Boolean) {
        val resultIntent = Intent()
        /*
        When no trips match, the enabled stations of the shown direction
        are taken from the station filters themselves.
        */
        if (resultCount == 0) {
            // When the last refresh matched no trips, the shown direction's list is replaced with
            // getAllStations of its model. For example, turning off the only useful station leaves
            // 0 trips, and the caller gets the full station list instead of that selection. The
            // other direction's list stays as the last refresh set it.
            if (departureStation) {
                enabledDepartStations = ArrayList(departStationFilters.getAllStations())
            } else {
                enabledArriveStations = ArrayList(arriveStationFilters.getAllStations())
            }
        }
        // Both lists are always sent, although this screen edits only one direction.
        resultIntent.putExtra("enabledDepartStations", enabledDepartStations)
        resultIntent.putExtra("enabledArriveStations", enabledArriveStations)
        resultIntent.putExtra("applyFilters", applyFilters)
        // RESULT_OK is set on both back and apply, so callers tell the two apart only by
        // applyFilters.
        setResult(Activity.RESULT_OK, resultIntent)
    }

    /**
     * Hides the Action Bar text title on the toolbar.
     */
    private fun hideActionBarTitle() {
        // The title text is instead shown in the separate titleText view set in setupToolbar.
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Updates the display of the results button to indicate either to show
     * trips or to reset presented trips.
     */
    private fun updateResultsButton(tripCount: Int) {
        // For 0 trips, the formatted count is upper-cased and followed by " | " and the reset
        // label, and a click resets the selection. For 1 trip the singular string is used, for 5
        // trips tripfilters_view_x_trips is formatted with 5, and a click applies the filters.
        if (tripCount == 0) {
            findViewById<TextView>(ViewIds.resultsButton).text =
                String.format(
                    resources.getString(R.string.quaridex_auto_body),
                    tripCount
                ).toUpperCase() + " | " + resources.getString(R.string.tripfilters_reset_filters)
            findViewById<TextView>(ViewIds.resultsButton).setBackgroundResource(
                R.drawable.w_shape_rounded_background_iron
            )
            // The click listener is replaced on every refresh, so the button's action always
            // matches the latest count.
            findViewById<TextView>(ViewIds.resultsButton).setOnClickListener { onResetClicked() }
        } else {
            if (tripCount == 1) {
                findViewById<TextView>(ViewIds.resultsButton).text =
                    resources.getString(R.string.tripfilters_view_1_trip)
            } else {
                findViewById<TextView>(ViewIds.resultsButton).text =
                    String.format(
                        resources.getString(R.string.tripfilters_view_x_trips),
                        tripCount
                    )
            }
            findViewById<TextView>(ViewIds.resultsButton).setBackgroundResource(R.drawable.w_button_rounded_red)
            findViewById<TextView>(ViewIds.resultsButton).setOnClickListener { onApplyClicked() }
        }
    }

    /**
     * Processes a reset button click event.
     */
    private fun onResetClicked() {
        resetSelection()
    }

    /**
     * Processes a view results button click event.
     */
    private fun onApplyClicked() {
        applyAndFinish()
    }

    /**
     * Tracks the click, sets RESULT_OK and finishes the activity.
     */
    private fun applyAndFinish() {
        // Tracks the event, then sets the result with applyFilters true, then finishes; setResult
        // must come before finish for the caller to receive it.
        trackFilterApplied()
        setFilterResult(true)
        finish()
    }

    /**
     * Returns whether or not the trip type is return or
     * depart.
     *
     * @return trip_type string: "depart" or "return"
     */
    private val tripType: String
        get() = if (returnTrip) "return" else "depart"

    /**
     * Track the usage of a carrier filter.
     */
    private fun trackFilterApplied() {
        // The only attribute is trip_type, serialised to JSON for the structured event.
        val attrs = HashMap<String, String>()
        attrs["trip_type"] = tripType
        AnalyticsManager.trackStructuredEvent(
            "carrier_filter",
            "click",
            "view_filtered_results",
            Gson().toJson(attrs)
        )
    }

    /**
     * Selector listener callback; it reports the size of the last filtered list, not a fresh
     * count.
     */
    override fun getTripCount() = filteredTrips.size

    /**
     * Applies the filters in a fixed order to the full results, updates the selector and the
     * button, and returns the trip count; every caller stores it in resultCount.
     */
    fun refreshResults(): Int {
        filteredTrips = psearchResults
        filteredTrips = TripFilters.filterByTimeOfDay(
            filteredTrips,
            activeTimeFilter.first,
            activeTimeFilter.second,
            activeTimeFilter.third
        )
        filteredTrips = TripFilters.filterByVehicleType(filteredTrips, activeVehicleFilter, vehicleTypes)
        // Exact-match filtering runs only when nearby results are excluded.
        if (!includeNearby) {
            filteredTrips = TripFilters.filterByExactMatch(filteredTrips, psearchMetaTripsStats)
        }
        if (directOnly) {
            filteredTrips = TripFilters.filterSingleLeg(filteredTrips)
        }
        val tripsBeforeCarrierFilter = filteredTrips
        filteredTrips = TripFilters.filterByCarrier(tripsBeforeCarrierFilter, carrierFilters.getEnabledCarriers())

        /* Collect the carriers of the trips, looking into the non-connection legs of multi-legged trips */
        val carriers = ArrayList<String?>()
        for (trip in tripsBeforeCarrierFilter) {
            if (trip.isMultiLegged) {
                val triplegs = trip.triplegs ?: continue
                for (leg in triplegs.filter { !it.isConnection }) {
                    if (!carriers.contains(leg.carrier)) {
                        carriers.add(leg.carrier)
                    }
                }
                continue
            }
            if (!carriers.contains(trip.carrier)) {
                carriers.add(trip.carrier)
            }
        }

        // Active stations are collected from the trips before the station filter, so a station
        // disabled here still counts as active when a trip that passes the other filters uses it.
        val tripsBeforeStationFilter = filteredTrips
        // The enabled stations of both directions are applied together, not just those of the
        // shown direction.
        filteredTrips = TripFilters.filterByStations(
            tripsBeforeStationFilter,
            departStationFilters.getEnabledStations(),
            arriveStationFilters.getEnabledStations()
        )

        /* Stations still offered by the trips before the station filter */
        val departStations = ArrayList<String>()
        val arriveStations = ArrayList<String>()
        for (trip in tripsBeforeStationFilter) {
            // The first element of each station pair is used as the station id; contains keeps
            // each id only once, in first-seen order.
            val departStation = trip.departureStation.first as String
            if (!departStations.contains(departStation)) {
                departStations.add(departStation)
            }
            val arriveStation = trip.arrivalStation.first as String
            if (!arriveStations.contains(arriveStation)) {
                arriveStations.add(arriveStation)
            }
        }
        // Only the shown direction's active list is passed to the selector.
        if (departureStation) {
            findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.setActiveStations(departStations)
        } else {
            findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.setActiveStations(arriveStations)
        }

        /*
         * Calculate the new filtered trip size and update
         * the results screen button with the decided content.
         */
        val results = filteredTrips.size
        updateResultsButton(results)
        // Copies the enabled lists from the models after each refresh, so setFilterResult returns
        // the latest toggles without sharing the models' lists.
        enabledDepartStations = ArrayList(departStationFilters.getEnabledStations())
        enabledArriveStations = ArrayList(arriveStationFilters.getEnabledStations())
        return results
    }

    fun resetSelection() {
        // Calls initSelectAll on the selector, then recounts, so the button and resultCount match
        // the reset selection.
        findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.initSelectAll()
        resultCount = refreshResults()
        // Waits 600 ms and then scrolls the filters back to the top.
        findViewById<ScrollView>(ViewIds.filtersScroll).postDelayed({ scrollToTop() }, 600L)
    }

    /**
     * Sets up the activity toolbar
     */
    fun setupToolbar() {
        setSupportActionBar(toolbar)
        hideActionBarTitle()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        // The toolbar back arrow goes through onBackPressed, so it returns the same non-applying
        // result as system back.
        toolbar.setNavigationOnClickListener { onBackClicked() }

        /* set the screen title */
        if (departureStation) {
            // The title depends on direction and hasFlights. Departure with flights gives the
            // departure label, a space and the stations-and-airports label; departure without
            // flights gives a single departure title string.
            if (hasFlights) {
                findViewById<TextView>(ViewIds.titleText).text = getString(R.string.tripfilters_departure) + " " + getString(
                    R.string.tripfilters_stations_and_airports
                )
            } else {
                findViewById<TextView>(ViewIds.titleText).text =
                    getString(R.string.tripfilters_departure_stations_title)
            }
        } else {
            if (hasFlights) {
                findViewById<TextView>(ViewIds.titleText).text = getString(R.string.tripfilters_arrival) + " " + getString(
                    R.string.tripfilters_stations_and_airports
                )
            } else {
                findViewById<TextView>(ViewIds.titleText).text =
                    getString(R.string.tripfilters_arrival_stations_title)
            }
        }
    }

    /**
     * Setup the stations selector on the front end
     */
    fun populateStationSelector() {
        // Copies of the incoming enabled lists are taken before binding and are typed as String?
        // for setEnabledStations.
        val newEnabledDepartStations: ArrayList<String?> = ArrayList(enabledDepartStations)
        val newEnabledArriveStations: ArrayList<String?> = ArrayList(enabledArriveStations)
        // Binds the shown direction's model, with this activity as listener for toggles and trip
        // counts.
        if (departureStation) {
            findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.bind(
                this,
                departStationFilters,
                departureStation,
                returnTrip
            )
        } else {
            findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.bind(
                this,
                arriveStationFilters,
                departureStation,
                returnTrip
            )
        }
        // The incoming selection is applied only when at least one list is non-empty. Both models
        // are updated, but only the shown one is pushed to the selector through
        // applyDepartFilters.
        if (!newEnabledDepartStations.isEmpty() || !newEnabledArriveStations.isEmpty()) {
            departStationFilters.setEnabledStations(newEnabledDepartStations)
            arriveStationFilters.setEnabledStations(newEnabledArriveStations)
            if (departureStation) {
                findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.applyDepartFilters(departStationFilters)
            } else {
                findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.applyDepartFilters(arriveStationFilters)
            }
        }
        // After binding, the selector is always set to all enabled.
        findViewById<StationsSelectorView>(ViewIds.stationsSelector)!!.setAllEnabled(true)
    }

    /**
     * A toggle updates the shown direction's model, then refreshResults recomputes the count, the
     * active stations, the button and the enabled lists.
     */
    override fun onStationToggled(stationId: String, isEnabled: Boolean) {
        if (departureStation) {
            departStationFilters.setStationEnabled(stationId, isEnabled)
        } else {
            arriveStationFilters.setStationEnabled(stationId, isEnabled)
        }
        resultCount = refreshResults()
    }

    /**
     * Scroll the filters view to 0,0 location
     */
    private fun scrollToTop() {
        findViewById<ScrollView>(ViewIds.filtersScroll).smoothScrollTo(0, 0)
    }

    /**
     * Processes a click on the back button.
     */
    private fun onBackClicked() {
        onBackPressed()
    }

    /**
     * Order matters: the layout is set before any findViewById, intent extras are read before
     * setupToolbar and populateStationSelector use them, and the first refresh runs after the
     * models hold the incoming selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quaridex_station_filters)
        readIntentExtras()
        setupToolbar()
        populateStationSelector()
        resultCount = refreshResults()
    }

    override fun onResume() {
        super.onResume()
        // The screen name is chosen by direction and tracked on every resume.
        if (departureStation) {
            AnalyticsManager.trackScreenView("Departure Stations Filter Screen")
        } else {
            AnalyticsManager.trackScreenView("Arrival Stations Filter Screen")
        }
    }
}
