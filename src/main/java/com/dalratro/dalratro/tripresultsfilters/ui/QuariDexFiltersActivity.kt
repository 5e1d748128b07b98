/*
 * Shows a filter screen over a list of trip results and returns the chosen filter state to the
 * screen that opened it. onCreate loads the prior state from the intent and the full trip list and
 * stats from the application object, builds every filter widget from those trips, then runs
 * refreshResults. Each widget change calls back through the listener methods into refreshResults.
 * refreshResults re-filters from the full list, updates counts and buttons, and copies the widget
 * states into the fields. The station shortcut opens a station screen whose result returns through
 * onActivityResult. On confirm, the filtered list is written back to the application and the state
 * goes into the result intent.
 */
package com.dalratro.dalratro.tripresultsfilters.ui

import app.analytics.AnalyticsManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.base.BaseDrawerActivity
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.DalratroApplication
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.StatsModel
import com.dalratro.dalratro.tripresultsfilters.widget.CarriersSelectorView
import com.dalratro.dalratro.tripresultsfilters.widget.StationsShortcutView
import com.dalratro.dalratro.tripresultsfilters.widget.TimeSelectorView
import com.dalratro.dalratro.tripresultsfilters.widget.TravelModeSelectorView
import com.dalratro.dalratro.tripresultsfilters.widget.TripPropertyView
import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.ButtonState as ModeButtonState
import com.dalratro.dalratro.tripresultsfilters.model.CarrierFiltersModel as CarrierList
import com.dalratro.dalratro.tripresultsfilters.model.StationFiltersModel as StationList
import app.epoxy.models.ViewIds
import app.filters.FilterListener
import app.tripfilter.TripFilters
import app.util2.BuildInfo
import java.util.Locale

/**
 * Receives callbacks from its own widgets through the implemented listener interfaces, so the
 * filter views never filter trips themselves.
 */
class QuariDexFiltersActivity : BaseDrawerActivity(), FilterListener, CarriersSelectorView.SelectorListener,
        StationsShortcutView.ShortcutListener {

    /**
     * Rebuilt by updateActiveFilterCount after every refresh; the options menu shows its reset
     * item only while this is above zero.
     */
    private var activeFilterCount: Int = 0
    /**
     * lateinit: set in loadIntentExtras and replaced in refreshResults, so loadIntentExtras must
     * run before initFilterViews or refreshResults read it.
     */
    private lateinit var activeVehicleFilters: ArrayList<Boolean>
    private var directTripsOnly: Boolean = false
    private lateinit var enabledCarriers: ArrayList<String>
    private var includeNearbyStations: Boolean = true

    /**
     * Read from the intent; selects the "return"/"depart" analytics label and is passed to each
     * widget.
     */
    private var isReturnTrip: Boolean = false

    /**
     * Full unfiltered list from the application object; refreshResults always starts from it, so
     * clearing a filter brings trips back.
     */
    private lateinit var psearchResults: ArrayList<MultiTripModel>
    /**
     * Per-trip stats used only by filterByExactMatch when nearby stations are excluded.
     */
    private lateinit var psearchMetaTripsStats: HashMap<String, StatsModel>
    /**
     * Depart and arrive stations that are enabled, compared against all known stations to decide
     * whether a station filter is active.
     */
    private lateinit var enabledDepartStations: ArrayList<String>
    private lateinit var enabledArriveStations: ArrayList<String>

    /**
     * Matched against the incoming code in onActivityResult, where the parameter of the same name
     * forces the use of this.requestCode.
     */
    private val requestCode = 1005

    /**
     * Morning, afternoon and evening flags, in the order getSelectorState is destructured in
     * refreshResults; all true until loaded.
     */
    private var timeFilter: Triple<Boolean, Boolean, Boolean> =
            Triple(true, true, true)

    /**
     * Filter models filled from psearchResults in initFilterViews and also sent whole to the
     * station screen as extras.
     */
    private val carrierFilters = CarrierList()
    private val departStationFilters = StationList()
    private val arriveStationFilters = StationList()
    /**
     * Output of the last refreshResults; returned to the caller through the application object,
     * not the intent.
     */
    private var filteredResults: ArrayList<MultiTripModel> = ArrayList()
    /**
     * Vehicle names in the same order as the travel mode buttons: bus and train always, flight and
     * ferry only when some trip uses them.
     */
    private val vehicleTypes: ArrayList<String> = ArrayList()

    /**
     * Sends the state captured by the last refreshResults, so values reflect the widgets at that
     * refresh. An all-on time selector is reset through resetButtons before the screen closes.
     */
    private fun returnFilterResult() {
        if (findViewById<TimeSelectorView>(ViewIds.time_selector).isAllOn()) {
            findViewById<TimeSelectorView>(ViewIds.time_selector).resetButtons()
        }
        trackViewFilteredResults()
        val intent = Intent()
        intent.putExtra("activeTimeFilter", timeFilter)
        intent.putExtra("activeVehicleFilter", activeVehicleFilters)
        intent.putExtra("includeNearby", includeNearbyStations)
        intent.putExtra("activeDirectOnly", directTripsOnly)
        intent.putExtra("enabledCarriers", enabledCarriers)
        intent.putExtra("enabledDepartStations", enabledDepartStations)
        intent.putExtra("enabledArriveStations", enabledArriveStations)
        intent.putExtra("activeFilterCount", activeFilterCount)

        // loadIntentExtras reads its source list from this same multiTrips property, so the
        // filtered list replaces it there.
        BuildInfo.getDalratroApplication(this)?.multiTrips = filteredResults

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Time, travel mode and trip property counts are added as reported, but carriers and each
     * station side add at most one each. Example: time reports 2 and carriers report 3, giving 2 +
     * 1 = 3.
     */
    private fun updateActiveFilterCount() {
        activeFilterCount = 0
        activeFilterCount += findViewById<TripPropertyView>(ViewIds.trip_property).getNumActiveFilters()
        activeFilterCount += findViewById<TimeSelectorView>(ViewIds.time_selector).getNumActiveFilters()
        activeFilterCount += findViewById<TravelModeSelectorView>(ViewIds.travel_mode_selector).getNumActiveFilters()
        if (findViewById<CarriersSelectorView>(ViewIds.carriers_selector).getNumActiveFilters() > 0) {
            activeFilterCount += 1
        }
        if (hasDepartStationFilter()) {
            activeFilterCount += 1
        }
        if (hasArriveStationFilter()) {
            activeFilterCount += 1
        }
    }

    private val tripTypeName: String
        get() = if (isReturnTrip) "return" else "depart"

    /**
     * Active when fewer stations are enabled than are known. Example: 5 arrival stations with 3
     * enabled gives 5 - 3 = 2 > 0.
     */
    private fun hasArriveStationFilter(): Boolean {
        return arriveStationFilters.getAllStations().size - enabledArriveStations.size > 0
    }

    private fun hasDepartStationFilter(): Boolean {
        return departStationFilters.getAllStations().size - enabledDepartStations.size > 0
    }

    /**
     * All three tracking methods send category "carrier_filter" and action "click" with a JSON
     * body holding only trip_type.
     */
    private fun trackCancelFilters() {
        val properties = HashMap<String, String?>()
        properties["trip_type"] = tripTypeName
        AnalyticsManager.trackStructuredEvent("carrier_filter",
                "click", "cancel_filters",
                Gson().toJson(properties))
    }

    private fun trackResetFilters() {
        val properties = HashMap<String, String?>()
        properties["trip_type"] = tripTypeName
        AnalyticsManager.trackStructuredEvent("carrier_filter",
                "click", "reset_filters",
                Gson().toJson(properties))
    }

    private fun trackViewFilteredResults() {
        val properties = HashMap<String, String?>()
        properties["trip_type"] = tripTypeName
        AnalyticsManager.trackStructuredEvent("carrier_filter",
                "click", "view_filtered_results",
                Gson().toJson(properties))
    }
    // ----- *refreshResults* -----
    /**
     * Re-applies all the filters and returns results
     *
     * @return Number of trips found after filter
     */
    private fun refreshResults(): Int {
        // Two pipelines run side by side. filteredResults gets every filter. mTimeFilterResults
        // skips the time-of-day and vehicle filters, so each time button's count shows how many
        // trips the other filters leave in that slot.
        filteredResults = psearchResults
        var mTimeFilterResults = psearchResults

        val (morning, afternoon, evening) = findViewById<TimeSelectorView>(ViewIds.time_selector).getSelectorState()

        filteredResults = TripFilters.filterByTimeOfDay(filteredResults, morning, afternoon, evening)

        // The selector's state list lines up by index with vehicleTypes; it is also kept as
        // activeVehicleFilters below.
        var actives = findViewById<TravelModeSelectorView>(ViewIds.travel_mode_selector).getSelectorState()
        filteredResults = TripFilters.filterByVehicleType(filteredResults, actives, vehicleTypes)

        // Filter the includeNearbyStations
        if (!findViewById<TripPropertyView>(ViewIds.trip_property).isIncludeNearbyStations()) {
            filteredResults = TripFilters.filterByExactMatch(filteredResults, psearchMetaTripsStats)
            mTimeFilterResults = TripFilters.filterByExactMatch(mTimeFilterResults, psearchMetaTripsStats)
        }

        // Apply directTripsOnly
        if (findViewById<TripPropertyView>(ViewIds.trip_property).isDirectTripsOnly()) {
            filteredResults = TripFilters.filterSingleLeg(filteredResults)
            mTimeFilterResults = TripFilters.filterSingleLeg(mTimeFilterResults)
        }

        // Filter by carrier
        val beforeCarrierFilter = filteredResults
        filteredResults = TripFilters.filterByCarrier(beforeCarrierFilter, carrierFilters.getEnabledCarriers())
        val arriveDepartFiltered = TripFilters.filterByCarrier(mTimeFilterResults, carrierFilters.getEnabledCarriers())

        // Collect the carriers of the trips before the carrier filter, skipping connection legs
        val activeCarrierNames = ArrayList<String>()
        // A multi-leg trip adds the carrier of each non-connection leg, and a trip with null
        // triplegs adds nothing. Example: legs A, connection, B add A and B. The contains check
        // keeps each name once.
        for (tripModel in beforeCarrierFilter) {
            if (tripModel.isMultiLegged) {
                val triplegList = tripModel.triplegs ?: continue
                val selection = mutableListOf<MultiTripModel>()
                for (leg in triplegList) {
                    if (!leg.isConnection) {
                        selection.add(leg)
                    }
                }
                for (tripLeg in selection) {
                    if (!activeCarrierNames.contains(tripLeg.carrier)) {
                        activeCarrierNames.add(tripLeg.carrier)
                    }
                }
            } else {
                if (!activeCarrierNames.contains(tripModel.carrier)) {
                    activeCarrierNames.add(tripModel.carrier)
                }
            }
        }
        findViewById<CarriersSelectorView>(ViewIds.carriers_selector).setActiveCarriers(activeCarrierNames)

        // Filter by departure and arrival stations
        filteredResults = TripFilters.filterByStations(filteredResults, departStationFilters.getEnabledStations(), arriveStationFilters.getEnabledStations())
        // Trips used for the time-of-day counts
        val timeCounts = TripFilters.filterByStations(arriveDepartFiltered, departStationFilters.getEnabledStations(), arriveStationFilters.getEnabledStations())

        // Per-carrier counts come from the fully filtered list, after stations are applied.
        carrierFilters.updateTripCounts(filteredResults)

        // Refresh the carriers list
        findViewById<CarriersSelectorView>(ViewIds.carriers_selector).refreshNames(carrierFilters)

        val resultCount = filteredResults.size
        updateResultButton(resultCount)
        // Set up buttons with correct counts for rendering
        val (first, second, third) = TripFilters.countTripsByTimeOfDay(timeCounts)
        findViewById<TimeSelectorView>(ViewIds.time_selector).setTripCounts(first, second, third)

        // Store the current selector states
        timeFilter = findViewById<TimeSelectorView>(ViewIds.time_selector).getSelectorState()

        activeVehicleFilters = ArrayList(actives)
        includeNearbyStations  = findViewById<TripPropertyView>(ViewIds.trip_property).isIncludeNearbyStations()
        directTripsOnly        = findViewById<TripPropertyView>(ViewIds.trip_property).isDirectTripsOnly()
        enabledCarriers        = ArrayList(carrierFilters.getEnabledCarriers())
        enabledDepartStations  = ArrayList(departStationFilters.getEnabledStations())
        enabledArriveStations = ArrayList(arriveStationFilters.getEnabledStations())

        // Runs after the snapshot because the station checks read the enabled lists just copied.
        // The menu is then rebuilt, so the reset item appears or hides with the new count.
        updateActiveFilterCount()
        delegate.invalidateOptionsMenu()

        // Each shortcut title is visible only while that side's stations are narrowed.
        findViewById<StationsShortcutView>(ViewIds.depart_stations_shortcut).setTitleVisible(hasDepartStationFilter())
        findViewById<StationsShortcutView>(ViewIds.arrive_stations_shortcut).setTitleVisible(hasArriveStationFilter())
        return resultCount
    }

    /**
     * Hides the action bar's own title and puts the text in the toolbar's TextView.
     */
    private fun setupTitle() {
        val supportActionBar = supportActionBar
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val titleText = findViewById<TextView>(ViewIds.toolbar_title)
        titleText.text = getString(R.string.tripfilters_filters_title)
    }

    /**
     * With zero trips the button turns into a reset action on an iron background. With one trip it
     * uses the singular string. Otherwise the count is formatted in, for example 7 into the plural
     * string. Each branch reassigns the click listener.
     */
    private fun updateResultButton(resultCount: Int) {
        if (resultCount == 0) {
            val noTripMessage = resources.getString(R.string.quaridex_auto_body)
            // Formats the zero count into the string and uppercases it in the default locale
            // before appending the reset label.
            val text = String.format(noTripMessage, resultCount).toUpperCase(Locale.getDefault())
            findViewById<TextView>(ViewIds.results_button).text = text + " | " + resources.getString(R.string.tripfilters_reset_filters)
            findViewById<TextView>(ViewIds.results_button).setBackgroundResource(R.drawable.w_shape_rounded_background_iron)
            findViewById<TextView>(ViewIds.results_button).setOnClickListener { resetAllFilters() }
        } else {
            val numTripsMessage: String = if (resultCount == 1) {
                resources.getString(R.string.tripfilters_view_1_trip)
            } else {
                val message = resources.getString(R.string.tripfilters_view_x_trips)
                String.format(message, resultCount)
            }
            findViewById<TextView>(ViewIds.results_button).text = numTripsMessage
            findViewById<TextView>(ViewIds.results_button).setBackgroundResource(R.drawable.w_button_rounded_red)
            findViewById<TextView>(ViewIds.results_button).setOnClickListener { returnFilterResult() }
        }
    }

    /**
     * Updates the carrier model first, since refreshResults reads enabled carriers from it.
     */
    override fun onCarrierChecked(carrierId: String, isChecked: Boolean) {
        carrierFilters.setCarrierChecked(carrierId, isChecked)
        refreshResults()
    }

    /**
     * The casts use as, not as?, so any missing extra among these makes the cast throw; the caller
     * must supply them all.
     */
    fun loadIntentExtras() {
        timeFilter = intent.extras?.get("activeTimeFilter") as Triple<Boolean, Boolean, Boolean>

        activeVehicleFilters = intent.extras?.get("activeVehicleFilter") as ArrayList<Boolean>

        includeNearbyStations = intent.getBooleanExtra("includeNearby", true)

        directTripsOnly = intent.getBooleanExtra("activeDirectOnly", false)

        enabledCarriers = intent.extras?.get("enabledCarriers") as ArrayList<String>

        enabledDepartStations = intent.extras?.get("enabledDepartStations") as ArrayList<String>

        enabledArriveStations = intent.extras?.get("enabledArriveStations") as ArrayList<String>

        isReturnTrip = intent.getBooleanExtra("isReturnTrip", false)

        // If the application or its data is missing or of another type, both fall back to empty
        // collections and the screen shows zero trips.
        psearchResults = BuildInfo.getDalratroApplication(this)?.multiTrips as? ArrayList<MultiTripModel> ?: ArrayList()
        psearchMetaTripsStats = BuildInfo.getDalratroApplication(this)?.stats as? HashMap<String, StatsModel> ?: HashMap()
    }

    /**
     * Reports the size from the last refresh without re-filtering.
     */
    override fun getNumTrips() = filteredResults.size

    /**
     * Resets every widget and both station selections before refreshing, so the refresh reads the
     * cleared states. The scroll to the top is posted to run 600 ms later.
     */
    fun resetAllFilters() {
        findViewById<TripPropertyView>(ViewIds.trip_property).selectIncludeNearby()
        findViewById<TimeSelectorView>(ViewIds.time_selector).resetButtons()
        findViewById<TravelModeSelectorView>(ViewIds.travel_mode_selector).resetSelector()
        findViewById<CarriersSelectorView>(ViewIds.carriers_selector).selectAllByDefault()
        enabledDepartStations = ArrayList()
        enabledArriveStations = ArrayList()

        departStationFilters.clearSelection()
        arriveStationFilters.clearSelection()
        refreshResults()
        findViewById<ScrollView>(ViewIds.filters_scroll).postDelayed(
                { findViewById<ScrollView>(ViewIds.filters_scroll).smoothScrollTo(0, 0) }, 600)
        trackResetFilters()
    }

    /**
     * A shortcut title click clears that side's station selection only and refreshes.
     */
    override fun onTitleClicked(isDepartureStation: Boolean) {
        if (isDepartureStation) {
            enabledDepartStations = ArrayList()
            departStationFilters.clearSelection()
        } else {
            enabledArriveStations = ArrayList()
            arriveStationFilters.clearSelection()
        }
        refreshResults()
    }

    /**
     * The toolbar back arrow logs a cancel event and goes back without calling setResult.
     */
    fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupTitle()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener {
            trackCancelFilters()
            onBackPressed()
        }
    }

    /**
     * Handles only the station screen's result; missing station lists become empty. The station
     * models are updated before the refresh. When applyFilters is true, this screen also returns
     * its result at once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null &&
                requestCode == this.requestCode &&
                resultCode == Activity.RESULT_OK) {
            enabledDepartStations = data.getSerializableExtra("enabledDepartStations") as? ArrayList<String> ?: ArrayList()
            enabledArriveStations = data.getSerializableExtra("enabledArriveStations") as? ArrayList<String> ?: ArrayList()
            val applyFilters = data.getBooleanExtra("applyFilters", false)

            departStationFilters.setEnabledStations(enabledDepartStations)
            arriveStationFilters.setEnabledStations(enabledArriveStations)
            refreshResults()
            if (applyFilters) {
                returnFilterResult()
            }
        }
    }

    /**
     * Order matters: extras fill the lateinit fields, initFilterViews binds widgets to them, and
     * refreshResults then reads the bound widget states.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tripresultsfilters)

        loadIntentExtras()
        setupToolbar()
        initFilterViews()
        refreshResults()
    }

    /**
     * The reset item is inflated only while filters are active. Its title is recoloured by a span
     * covering the whole text.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (activeFilterCount > 0) {
            menuInflater.inflate(R.menu.tripresultsfilters_menu, menu)
            menu?.findItem(R.id.action_reset_filters)?.let { menuItem ->
                val title = SpannableString(menuItem.title.toString())
                val intensity = 0
                val wanderBlu = ContextCompat.getColor(this, R.color.w_wanderblu)
                // intensity serves as both the span start, 0, and the span flags, 0.
                title.setSpan(ForegroundColorSpan(wanderBlu), intensity, title.length, intensity)
                menuItem.title = title
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home finishes without setting a result or logging a cancel event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_reset_filters -> {
                resetAllFilters()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Logs a screen view on every resume, including a return from the station screen.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsManager.trackScreenView("Carrier Filter Screen")
    }


    /**
     * The incoming state is copied before widgets are bound, so any refresh that rewrites these
     * fields during setup cannot change what is restored below.
     */
    fun initFilterViews() {
        val mTimeFilter = timeFilter.copy()
        val mActiveVehicleFilters = ArrayList(activeVehicleFilters)
        val mIncludeNearbyStations = includeNearbyStations
        val mDirectTripsOnly = directTripsOnly
        val mEnabledCarriers = ArrayList<String>(enabledCarriers)
        val mEnabledDepartStations = ArrayList<String>(enabledDepartStations)
        val mEnabledArriveStations = ArrayList<String>(enabledArriveStations)

        // Carriers are rebuilt from scratch from the full list, so repeated calls do not duplicate
        // them.
        carrierFilters.clearCarriers()
        var hasBus = false
        var hasTrain = false
        var hasFlight = false
        var hasFerry = false

        // update carrier
        for (tripModel in psearchResults) {
            if (tripModel.isMultiLegged) {
                val triplegList = tripModel.triplegs
                if (triplegList != null) {

                    val selection = mutableListOf<MultiTripModel>()
                    for (leg in triplegList) {
                        if (!leg.isConnection) {
                            selection.add(leg)
                        }
                    }
                    for (tripLeg in selection) {
                        carrierFilters.addCarrier(tripLeg.carrier)
                        tripLeg.vehicle_types?.forEach {
                            when (it) {
                                "bus" -> hasBus = true
                                "train" -> hasTrain = true
                                "flight" -> hasFlight = true
                                "ferry" -> hasFerry = true
                            }
                        }
                    }
                }
            } else {
                carrierFilters.addCarrier(tripModel.carrier)
                tripModel.vehicle_types?.forEach {
                    when (it) {
                        "bus" -> hasBus = true
                        "train" -> hasTrain = true
                        "flight" -> hasFlight = true
                        "ferry" -> hasFerry = true
                    }
                }
            }

            // Update station Options.
            val (first, second) = tripModel.departureStation
            departStationFilters.addStation(first, second)
            val (first1, second1) = tripModel.arrivalStation
            arriveStationFilters.addStation(first1, second1)
        }

        // Update time selector.
        val (first2, first3, first4) = TripFilters.countTripsByTimeOfDay(psearchResults)

        val timeFilters = arrayListOf<TimeSelectorView.ButtonState>()
        timeFilters.add(if (first2 > 0) TimeSelectorView.ButtonState.Off else TimeSelectorView.ButtonState.Deactivated)
        timeFilters.add(if (first3 > 0) TimeSelectorView.ButtonState.Off else TimeSelectorView.ButtonState.Deactivated)
        timeFilters.add(if (first4 > 0) TimeSelectorView.ButtonState.Off else TimeSelectorView.ButtonState.Deactivated)

        // Bus and train buttons always exist, but flight and ferry buttons exist only when
        // present, matching vehicleTypes below. Example: trains and flights only give
        // [Deactivated, Off, Off] for [bus, train, flight].
        val vButtons = arrayListOf<ModeButtonState>()
        vButtons.add(if (hasBus) ModeButtonState.Off else ModeButtonState.Deactivated)
        vButtons.add(if (hasTrain) ModeButtonState.Off else ModeButtonState.Deactivated)
        if (hasFlight) { vButtons.add(ModeButtonState.Off) }
        if (hasFerry) { vButtons.add(ModeButtonState.Off) }

        vehicleTypes.clear()
        vehicleTypes.add("bus")
        vehicleTypes.add("train")
        if (hasFlight) { vehicleTypes.add("flight") }
        if (hasFerry) { vehicleTypes.add("ferry") }

        // Do the actual UI config
        findViewById<TripPropertyView>(ViewIds.trip_property).initialize(this, isReturnTrip)

        findViewById<TimeSelectorView>(ViewIds.time_selector).bind(this, timeFilters, isReturnTrip)

        findViewById<TravelModeSelectorView>(ViewIds.travel_mode_selector).setupSelector(this, vButtons, vehicleTypes, isReturnTrip)

        findViewById<CarriersSelectorView>(ViewIds.carriers_selector).populate(this, carrierFilters, isReturnTrip)

        // The Boolean marks the departure side, matching onShortcutClicked and onTitleClicked.
        findViewById<StationsShortcutView>(ViewIds.depart_stations_shortcut).setup(this, true, hasFlight)
        findViewById<StationsShortcutView>(ViewIds.arrive_stations_shortcut).setup(this, false, hasFlight)

        findViewById<TextView>(ViewIds.results_button).setOnClickListener { returnFilterResult() }

        // Set initial state after time/station counts are set
        findViewById<TimeSelectorView>(ViewIds.time_selector).setInitialState(mTimeFilter)
        findViewById<TravelModeSelectorView>(ViewIds.travel_mode_selector).setInitialState(mActiveVehicleFilters)
        findViewById<TripPropertyView>(ViewIds.trip_property).setIncludeNearbyStations(mIncludeNearbyStations)
        findViewById<TripPropertyView>(ViewIds.trip_property).setDirectTripsOnly(mDirectTripsOnly)

        // An empty saved carrier list leaves the model's default selection, and station selections
        // are restored only if either side is non-empty.
        if (!mEnabledCarriers.isEmpty()) {
            carrierFilters.setEnabledCarriers(mEnabledCarriers)
            findViewById<CarriersSelectorView>(ViewIds.carriers_selector).refreshChecked(carrierFilters)
        }

        if (!mEnabledDepartStations.isEmpty() || !mEnabledArriveStations.isEmpty()) {
            departStationFilters.setEnabledStations(mEnabledDepartStations)
            arriveStationFilters.setEnabledStations(mEnabledArriveStations)
        }

        // Only turned on after the initial state has been set
        findViewById<TripPropertyView>(ViewIds.trip_property).enableAnalytics(true)
        findViewById<TimeSelectorView>(ViewIds.time_selector).enableTracking(true)
        findViewById<TravelModeSelectorView>(ViewIds.travel_mode_selector).setSelectorAnimated(true)
        findViewById<CarriersSelectorView>(ViewIds.carriers_selector).setTrackingEnabled(true)
    }

    /**
     * Listener callback that re-filters and hands the new trip count back to the widget.
     */
    override fun refreshResultCount(): Int {
        return refreshResults()
    }

    /**
     * Sends the full current state and the filter models to the station screen. Its result comes
     * back to onActivityResult under requestCode.
     */
    override fun onShortcutClicked(isDepartureStation: Boolean, hasFlights: Boolean) {
        val intent = Intent(this, QuariDexStationFiltersActivity::class.java)

        intent.putExtra("activeTimeFilter", timeFilter)
        intent.putExtra("activeVehicleFilter", activeVehicleFilters)
        intent.putExtra("includeNearby", includeNearbyStations)
        intent.putExtra("activeDirectOnly", directTripsOnly)
        intent.putExtra("enabledCarriers", enabledCarriers)
        intent.putExtra("carrierFilters", carrierFilters)
        intent.putExtra("departStationFilters", departStationFilters)
        intent.putExtra("enabledDepartStations", enabledDepartStations)
        intent.putExtra("arriveStationFilters", arriveStationFilters)
        intent.putExtra("enabledArriveStations", enabledArriveStations)
        intent.putExtra("vehicleTypes", vehicleTypes)
        intent.putExtra("isDepartureStation", isDepartureStation)
        intent.putExtra("isReturnTrip", isReturnTrip)
        intent.putExtra("hasFlights", hasFlights)

        startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }
}
