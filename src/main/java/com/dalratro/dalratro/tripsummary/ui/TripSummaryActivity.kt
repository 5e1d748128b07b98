/*
 * Drives the screen between the trip results and booking. onCreate reads the extras, collects the
 * bookable leg ids and reviews, builds the views, shows the starting price status and starts
 * fetching fare info. A change in the number of travellers starts a live price check on a
 * background task. The public middle members let the summary's parts report progress, per-trip
 * answers and the final status. These fill shared lists of unavailable, failed and updated trips:
 * setStatus turns them into dialogs, and finish turns them into the result intent. Booking stays
 * blocked while a check runs, and also until every leg id has a live answer.
 */
package com.dalratro.dalratro.tripsummary.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.analytics.EventTracker
import app.base.BaseDrawerActivity
import app.cache.CurrencyManager
import app.cache.Itinerary
import app.epoxy.models.ViewIds
import app.garvodex.TripLinkHelper
import app.garvodex.TripResultBinder
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.sumBigDecimals
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking.ui.BookingBrowserActivity
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.PSearchResponseModel
import com.dalratro.dalratro.model.psearch.ReviewsModel
import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel
import com.dalratro.dalratro.tripsummary.view.SeatSelectionView
import com.dalratro.dalratro.tripsummary.view.TripinfoView
import com.google.gson.Gson
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import prefs.PreferencesProvider
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * The chosen trip (one-way, or departure and return) before booking: one card per trip with its
 * legs, times, stations, carrier, amenities and discounts, the fare info and terms of each leg,
 * the number of travellers and wheelchairs with the live total for them, and the way on to
 * booking, natively (NativeBookingActivity) or on the carrier's site (BookingBrowserActivity).
 *
 * Started by the results screen (QuariDexActivity) with the extras "departureTrip",
 * "departureDate", "returnTrip", "returnDate", "originPlace", "destinationPlace",
 * "livelinkResults" (the live check of every leg) and "priceWentDown"; or with
 * "isScreenshotMode" and no trip, when it shows the first trip of assets/sample-psearch.json.
 * It answers the results screen (RESULT_OK) with "UnavailableTrips", "RemoveDepartureTrips",
 * "updatedTrips" and "returnTrip".
 */
class TripSummaryActivity : BaseDrawerActivity(), SeatSelectionView.SeatSelectionListener {

    /** The state of the shown price against the carrier's live price. */
    enum class PriceStatus {
        Loading,
        TicketPriceUp,
        TicketPriceDown,
        TicketConfirmed,
        TicketUnavailable
    }

    private val tag = TripSummaryActivity::class.java.simpleName

    /**
     * Set in readIntentExtras, before any view is built. buildResultIntent checks whether it is
     * initialized, because finish also runs when the extras were missing.
     */
    lateinit var departureTrip: MultiTripModel
    var returnTrip: MultiTripModel? = null
    /**
     * Live answers for the legs, taken from the "livelinkResults" extra. A leg's answer, booking
     * type and live price are all found in this list by trip id.
     */
    var linkResponses = ArrayList<LinkResponseModel>()
    /**
     * liveTotal multiplies only the listed price of legs without a live answer by this number.
     * With 2 seats, a leg checked live at 50.00 plus an unchecked leg listed at 20.00 gives 90.00.
     */
    var seats = 1
    var wheelchairs = 0
    /**
     * Filled by collectReviews, both for every bookable leg and for the departure and return trips
     * themselves.
     */
    val reviewsByTripId = HashMap<String, ReviewsModel?>()

    private var departureDate = ""
    private var returnDate: String? = null
    private var originPlace: PlaceModel? = null
    private var destinationPlace: PlaceModel? = null
    private var isScreenshotMode = false

    /**
     * onCreate replaces the starting Loading with PriceDown or Confirmed, depending on the
     * "priceWentDown" extra.
     */
    private var status = PriceStatus.Loading
    /**
     * True while a price check runs. It blocks booking and switches the book item's title.
     */
    private var isLoadingPrices = false

    /** The per-seat price shown before the current live check, in the active currency. */
    private var shownSeatPrice = BigDecimal.ZERO

    /**
     * Ids of the bookable legs, with departure legs first. Booking needs a live answer for every
     * id in this list.
     */
    private val tripIds = ArrayList<String>()
    /**
     * unavailableTrips and failedTrips never hold an id twice, and addTripToSummary moves ids
     * between them. updatedTrips keeps one entry per trip_id: the latest price-up answer.
     */
    private val unavailableTrips = ArrayList<String>()
    private val failedTrips = ArrayList<String>()
    private val updatedTrips = ArrayList<MultiTripModel>()
    /**
     * Fare info per leg id, in arrival order; the shared fare link opens the first entry.
     */
    private val tripInfoByTripId = LinkedHashMap<String, TripinfoResponseModel>()

    /**
     * findCachedViewById stores views found by id here. An id that is not found is not stored and
     * is searched again on the next call.
     */
    private val viewCache = HashMap<Int, View>()

    // ==============================================================
    // == Lifecycle ==
    // ==============================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_summary)
        setupToolbar()

        // When the trip is missing, the screen closes at once. Because finish still runs, the
        // results screen receives empty lists.
        if (!readIntentExtras()) {
            finish()
            return
        }

        // canBook, which the first setStatus runs, reads tripIds, so the ids are collected before
        // any view or status is bound.
        collectTripIds()
        collectReviews()

        bindTripCards()
        bindTravelers()
        bindButtons()
        // The trips arrive already checked live, so the first status is a finished one. setStatus
        // also copies the live price into shownSeatPrice.
        setStatus(if (intent.getBooleanExtra("priceWentDown", false)) PriceStatus.TicketPriceDown else PriceStatus.TicketConfirmed)

        fetchTripInfo()
        AnalyticsManagerScreen.track()
    }

    override fun onBackPressed() {
        val seatSelection = findViewById<SeatSelectionView>(ViewIds.seatSelectionRoot)
        val tripinfo = findViewById<TripinfoView>(ViewIds.tripinfoRoot)
        // Panels are dismissed innermost first. A visible fare-info panel is hidden; otherwise a
        // visible seat selection gets a click on its root; only with both hidden does the screen
        // finish.
        when {
            tripinfo.visibility == View.VISIBLE -> tripinfo.hidePanel()
            seatSelection.visibility == View.VISIBLE -> seatSelection.performClick()
            else -> finish()
        }
    }

    /** Every way out answers the results screen with what the checks here found. */
    override fun finish() {
        // The result is set on every finish, including the early one in onCreate and the one from
        // the unavailable dialog.
        setResult(Activity.RESULT_OK, buildResultIntent())
        super.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.tripsummary_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_book)?.let {
            // Both the enabled state and the title follow the price check. The
            // invalidateOptionsMenu calls in setLoading and setStatus bring this method back.
            it.isEnabled = canBook()
            it.title = getString(if (isLoadingPrices) R.string.tripsummary_checking_price else R.string.tripsummary_book)
        }
        menu.findItem(R.id.action_directions)?.isVisible = !isScreenshotMode
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_book -> {
                book()
                true
            }
            R.id.action_directions -> {
                openDirections()
                true
            }
            android.R.id.home -> {
                // Home goes through onBackPressed, so open panels close before the screen does.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ==============================================================
    // == Members the summary's parts call ==
    // ==============================================================

    /** False once the screen is finishing or gone, so late answers leave the views alone. */
    fun isActive(): Boolean = !isFinishing && !isDestroyed

    /** Shows or hides the price check's progress; may be called from any thread. */
    fun setLoading(loading: Boolean) {
        // Turning loading on also resets status to Loading, which keeps booking off until
        // setStatus reports a result. Turning it off leaves status as it was.
        runOnUiThread {
            isLoadingPrices = loading
            if (loading) status = PriceStatus.Loading
            val progress = findCachedViewById(R.id.tripsummary_progress) as ProgressBar
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            updateStatusText()
            invalidateOptionsMenu()
        }
    }

    /** The check's progress; 0 means it has ended. */
    fun setLoadingProgress(progress: Int) {
        // A 0 clears the loading flag and hides the bar, but leaves status and the options menu
        // unchanged. Any other value sets the bar's progress.
        if (progress == 0) {
            isLoadingPrices = false
            (findCachedViewById(R.id.tripsummary_progress) as ProgressBar).visibility = View.GONE
            updateStatusText()

        } else {
            (findCachedViewById(R.id.tripsummary_progress) as ProgressBar).progress = progress
        }
    }

    /**
     * Takes the live answer for this trip into the summary: a trip without an answer failed to be
     * checked; one the carrier reports unavailable (or in error) is to be dropped from the results.
     */
    fun addTripToSummary(tripId: String) {
        // A response matches by its op id or by its data's trip_id, and the first match in the
        // list wins.
        val response = linkResponses.firstOrNull { it.result.op.id == tripId || it.result.op.data.trip_id == tripId }
        when {
            response == null -> {
                if (!failedTrips.contains(tripId)) failedTrips.add(tripId)
            }
            response.hasError() || response.result.op.message == "unavailable" || response.result.op.message == "error" -> {
                failedTrips.remove(tripId)
                if (!unavailableTrips.contains(tripId)) unavailableTrips.add(tripId)
            }
            else -> {
                failedTrips.remove(tripId)
                unavailableTrips.remove(tripId)
            }
        }
    }

    fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        val view = findViewById<View>(id) ?: return null
        viewCache[id] = view
        return view
    }

    /** The live total for the chosen travellers, formatted in the active currency. */
    fun getTotalPriceText(): CharSequence = CurrencyManager.formatPrice(this, liveTotal())

    /** The live price per traveller, in the active currency. */
    fun getCurrentPrice(): BigDecimal = liveTotal().divide(BigDecimal(seats), 2, RoundingMode.HALF_EVEN)

    /** The shown per-traveller price for all chosen travellers, in the active currency. */
    fun getTotalPrice(): BigDecimal = shownSeatPrice.multiply(BigDecimal(seats))

    /** Keeps the trips whose price rose, to hand them back to the results screen. */
    fun storePriceUpResults(responses: ArrayList<LinkResponseModel>) {
        // Each price-up answer's data replaces any stored trip with the same trip_id, so a trip
        // checked twice appears once, with its latest data.
        for (response in responses) {
            val trip = response.result.op.data
            updatedTrips.removeAll { it.trip_id == trip.trip_id }
            updatedTrips.add(trip)
        }
    }

    /**
     * Shows the outcome of a price check. After it, the live price is the shown one. A trip that
     * could not be checked offers a reload; one that is no longer sold ends the summary.
     */
    fun setStatus(newStatus: PriceStatus) {
        status = newStatus
        if (newStatus == PriceStatus.TicketPriceUp || newStatus == PriceStatus.TicketPriceDown || newStatus == PriceStatus.TicketConfirmed) {
            // getCurrentPrice divides the live total by seats to two places, rounding half-even. A
            // live total of 100.00 for 3 seats gives 33.33, which getTotalPrice multiplies back to
            // 99.99.
            shownSeatPrice = getCurrentPrice()
            updateTotalPriceText()
        }
        // Any unavailable trip overrides the reported status, even a confirmed one.
        if (unavailableTrips.isNotEmpty()) {
            status = PriceStatus.TicketUnavailable
        }
        updateStatusText()
        invalidateOptionsMenu()

        if (status == PriceStatus.TicketUnavailable) {
            showUnavailableDialog()
        } else if (failedTrips.isNotEmpty() && newStatus != PriceStatus.Loading) {
            showErrorDialog()
        }
    }

    /** Fare title and terms for one leg; the leg's card shows its fare and opens the details. */
    fun applyTripInfoTo(tripinfo: TripinfoResponseModel, tripId: String) {
        // A tripinfo without fields for this leg is ignored completely: it is not stored and no
        // view changes.
        val fields = tripinfo.result[tripId] ?: return
        tripInfoByTripId[tripId] = tripinfo
        // The fare title is used only when the field's type is "string".
        val fareTitle = fields["fareTitle"]?.takeIf { it.type == "string" }?.value

        // The row's parts are found by view tags: fare_class, tripinfo_icon and tripinfo, inside
        // the card that findLegRow returns.
        val legRow = findLegRow(tripId)
        if (legRow != null) {
            legRow.findViewWithTag<TextView>("fare_class")?.let {
                if (fareTitle != null) {
                    it.text = fareTitle
                    it.visibility = View.VISIBLE
                }
            }
            legRow.findViewWithTag<View>("tripinfo_icon")?.visibility = View.VISIBLE
            legRow.findViewWithTag<View>("tripinfo")?.setOnClickListener { showTripinfo(tripId) }
        }

        val link = findCachedViewById(R.id.tripsummary_tripinfo_link) as TextView
        link.visibility = View.VISIBLE
        // The shared link always opens the first leg stored, whichever leg's info arrived last.
        link.setOnClickListener { showTripinfo(tripInfoByTripId.keys.first()) }
    }

    /** Checks the price again, for the error dialog's reload button. */
    fun reload() {
        // Only failed trips are cleared before the new check; unavailable trips stay.
        failedTrips.clear()
        checkPrices()
    }

    // ==============================================================
    // == Seat selection ==
    // ==============================================================

    override fun onSeatsConfirmed(travelers: Int, wheelchairs: Int) {
        // When neither number changed, no new check starts.
        if (travelers == seats && wheelchairs == this.wheelchairs) return
        seats = travelers
        this.wheelchairs = wheelchairs
        bindTravelers()
        checkPrices()
    }

    private fun checkPrices() {
        // There is nothing to check in screenshot mode or without bookable legs. Loading is
        // switched on before the task starts, and the task gets its own copy of the ids.
        if (isScreenshotMode || tripIds.isEmpty()) return
        setLoading(true)
        doAsync(task = FetchTripPricesTask(ArrayList(tripIds), this))
    }

    // ==============================================================
    // == Booking ==
    // ==============================================================

    private fun canBook(): Boolean =
        !isScreenshotMode && !isLoadingPrices && status != PriceStatus.Loading &&
            status != PriceStatus.TicketUnavailable && tripIds.isNotEmpty() &&
            tripIds.all { id -> TripLinkHelper.getLinkResponse(id, linkResponses) != null }

    /**
     * Hands the live answers of the itinerary to the booking: natively when every leg's carrier
     * takes native bookings, else in the booking browser on the carriers' sites. The developer
     * settings can force either way.
     */
    fun book() {
        if (!canBook()) return

        // canBook has already required an answer for every id, so this list follows tripIds one
        // for one.
        val liveLinkTrips = ArrayList<LinkResponseModel>()
        for (id in tripIds) {
            TripLinkHelper.getLinkResponse(id, linkResponses)?.let { liveLinkTrips.add(it) }
        }
        // Set before either path starts. The browser path gets no extras, only this shared
        // Itinerary state.
        Itinerary.getInstance().setLiveLinkTrips(liveLinkTrips)

        val itineraryId = TripLinkHelper.getItineraryId(departureTrip, returnTrip)
        val property = HashMap<String, Any>()
        property["itinerary_id"] = itineraryId
        property["passengers"] = seats
        property["wheelchair_passengers"] = wheelchairs

        if (useNativeBooking()) {
            property["booking_type"] = "dalratro_native"
            EventTracker.trackCheckoutLoaded("dalratro_native", property)
            val intent = Intent(this, NativeBookingActivity::class.java)
            intent.putExtra("departureTrip", departureTrip)
            intent.putExtra("departureDate", departureDate)
            intent.putExtra("returnTrip", returnTrip)
            intent.putExtra("returnDate", returnDate)
            intent.putExtra("originPlace", originPlace)
            intent.putExtra("destinationPlace", destinationPlace)
            intent.putExtra("passengers", seats)
            intent.putExtra("wheelchairs", wheelchairs)
            intent.putExtra("liveLinkTrips", liveLinkTrips)
            intent.putExtra("itinerary_id", itineraryId)
            // Each call to book gets a fresh session id.
            intent.putExtra("booking_session_id", UUID.randomUUID().toString())
            startActivity(intent)
        } else {
            property["booking_type"] = "deeplink"
            EventTracker.trackCheckoutLoaded("deeplink", property)
            startActivity(Intent(this, BookingBrowserActivity::class.java))
        }
    }

    private fun useNativeBooking(): Boolean {
        val prefs = PreferencesProvider.getPreferences(applicationContext, "Dalratro_speakeasy")
        // The developer overrides apply only in beta builds, and the webview override is checked
        // first, so it wins when both are set.
        if (BuildInfo.isBetaBuild()) {
            if (prefs.getBoolean("use_webview_booking", false)) return false
            if (prefs.getBoolean("use_native_booking", false)) return true
        }
        // Without an override, native booking needs every bookable leg to have the booking type
        // "dalratro_native"; one other type sends the whole itinerary to the browser.
        return tripIds.all { TripLinkHelper.getBookingType(it, linkResponses) == "dalratro_native" }
    }

    // ==============================================================
    // == Views ==
    // ==============================================================

    private fun setupToolbar() {
        val toolbar = getToolbar()
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.booking_ic_back)
        toolbar.setNavigationContentDescription(R.string.booking_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        (findViewById<TextView>(R.id.toolbarTitle)).text = getString(R.string.tripsummary_title)
    }

    /**
     * Departure title and card come first, then the return ones when there is a return trip.
     * findLegRow later searches this container for each card by its trip's id as tag.
     */
    private fun bindTripCards() {
        val container = findCachedViewById(R.id.tripsummary_trips) as LinearLayout
        container.removeAllViews()
        container.addView(sectionTitle(getString(R.string.tripsummary_departure)))
        container.addView(TripResultBinder.createTripView(this, departureTrip))
        returnTrip?.let {
            container.addView(sectionTitle(getString(R.string.tripsummary_return)))
            container.addView(TripResultBinder.createTripView(this, it))
        }
    }

    private fun sectionTitle(text: String): TextView {
        // With no parent, the layout attributes on the title's root are not applied; the
        // container's defaults govern it once it is added.
        val title = layoutInflater.inflate(R.layout.tripsummary_section_title, null) as TextView
        title.text = text
        return title
    }

    private fun bindTravelers() {
        (findCachedViewById(R.id.tripsummary_travelers_count) as TextView).text =
            resources.getQuantityString(R.plurals.tripsummary_travelers, seats, seats)
        val wheelchairText = findCachedViewById(R.id.tripsummary_wheelchairs_count) as TextView
        wheelchairText.text = resources.getQuantityString(R.plurals.tripsummary_wheelchairs, wheelchairs, wheelchairs)
        // The wheelchair line is hidden at 0.
        wheelchairText.visibility = if (wheelchairs > 0) View.VISIBLE else View.GONE
    }

    private fun bindButtons() {
        val seatSelection = findViewById<SeatSelectionView>(ViewIds.seatSelectionRoot)
        seatSelection.setListener(this)
        // The limits are fixed here, once, from the legs as they stand in onCreate.
        seatSelection.setMaxSeats(maxSeats())
        seatSelection.setMaxWheelchairs(2)
        // The ADA option is shown when any bookable leg lists a "bus" vehicle type.
        seatSelection.setShowADA(allLegs().any { leg -> leg.vehicle_types?.contains("bus") == true })

        findCachedViewById(R.id.tripsummary_travelers)!!.setOnClickListener {
            if (isScreenshotMode) return@setOnClickListener
            EventTracker.trackSelectNumberTravelers()
            seatSelection.show(TripLinkHelper.getItineraryId(departureTrip, returnTrip))
        }
        findCachedViewById(R.id.tripsummary_book_button)!!.setOnClickListener { book() }
    }

    private fun updateTotalPriceText() {
        (findCachedViewById(ViewIds.totalPrice) as TextView).text = getTotalPriceText()
    }

    private fun updateStatusText() {
        val text = findCachedViewById(R.id.tripsummary_status) as TextView
        val (message, color) = when (status) {
            PriceStatus.Loading -> R.string.tripsummary_status_loading to R.color.w_space_gray
            PriceStatus.TicketPriceUp -> R.string.tripsummary_status_price_up to R.color.booking_price_up
            PriceStatus.TicketPriceDown -> R.string.tripsummary_status_price_down to R.color.w_dalratro_green
            PriceStatus.TicketConfirmed -> R.string.tripsummary_status_confirmed to R.color.w_dalratro_green
            PriceStatus.TicketUnavailable -> R.string.tripsummary_status_unavailable to R.color.booking_price_up
        }
        text.setText(message)
        text.setTextColor(ContextCompat.getColor(this, color))
        // The book button follows canBook on every status or loading change; when disabled, it is
        // drawn at half opacity.
        val bookButton = findCachedViewById(R.id.tripsummary_book_button)!!
        val bookable = canBook()
        bookButton.isEnabled = bookable
        bookButton.alpha = if (bookable) 1f else 0.5f
    }

    private fun showTripinfo(tripId: String) {
        // Does nothing for a leg without stored fare info. A leg with no carrier is tracked with
        // an empty carrier.
        val tripinfo = tripInfoByTripId[tripId] ?: return
        val leg = allLegs().firstOrNull { it.trip_id == tripId }
        EventTracker.trackTripInfoClick(tripId, leg?.carrier ?: "")
        findViewById<TripinfoView>(ViewIds.tripinfoRoot).showTripinfo(tripId, tripinfo, leg?.promotions)
    }

    private fun showErrorDialog() {
        // Both dialogs check isActive, so an answer that arrives after the screen has closed shows
        // nothing.
        if (!isActive()) return
        alert(getString(R.string.tripsummary_overlay_error), getString(R.string.error_generic_title)) {
            positiveButton(R.string.tripsummary_reload, ReloadOnClickListener(this@TripSummaryActivity))
            negativeButton(android.R.string.cancel, AlertConfirmAction)
        }.show()
    }

    private fun showUnavailableDialog() {
        if (!isActive()) return
        alert(getString(R.string.tripsummary_unavailable_message), getString(R.string.tripsummary_unavailable_title)) {
            // OK calls finish, which sends the unavailable ids back to the results screen.
            positiveButton(android.R.string.ok) { finish() }
        }.show()
    }

    /** Directions from the departure station to the arrival station of the departing trip. */
    private fun openDirections() {
        // legsOf always gives at least one leg, so first and last both exist; for a single-leg
        // trip they are the trip itself. The stations are fetched in the background and handed to
        // DirectionsToastAction on the main thread.
        val departLeg = legsOf(departureTrip).first()
        val arriveLeg = legsOf(departureTrip).last()
        doAsync {
            val api = BuildInfo.getDalratroApplication(this@TripSummaryActivity)?.clientAPIManager
            val origin = api?.getStation(departLeg.depart_id)
            val destination = api?.getStation(arriveLeg.arrive_id)
            uiThread(DirectionsToastAction(origin, destination, this@TripSummaryActivity))
        }
    }

    // ==============================================================
    // == Data ==
    // ==============================================================

    private fun readIntentExtras(): Boolean {
        // Dates and places are read in both modes. Screenshot mode ignores the trip extras and
        // uses the sample instead.
        isScreenshotMode = intent.getBooleanExtra("isScreenshotMode", false)
        departureDate = intent.getStringExtra("departureDate") ?: ""
        returnDate = intent.getStringExtra("returnDate")
        originPlace = intent.getSerializableExtra("originPlace") as PlaceModel?
        destinationPlace = intent.getSerializableExtra("destinationPlace") as PlaceModel?

        if (isScreenshotMode) {
            // A missing or unreadable sample ends the screen, just like a missing trip.
            val sample = loadSampleTrip() ?: return false
            departureTrip = sample
            return true
        }

        val departure = intent.getSerializableExtra("departureTrip") as MultiTripModel?
        if (departure == null) {
            AppLogger.logError(tag, "Missing intent value for departureTrip")
            return false
        }
        departureTrip = departure
        // returnTrip and livelinkResults are optional. With no live results, the list is empty,
        // and booking stays off until every leg id has an answer in it.
        returnTrip = intent.getSerializableExtra("returnTrip") as MultiTripModel?
        @Suppress("UNCHECKED_CAST")
        linkResponses = (intent.getSerializableExtra("livelinkResults") as ArrayList<LinkResponseModel>?) ?: ArrayList()
        return true
    }

    private fun loadSampleTrip(): MultiTripModel? {
        return try {
            // The first result of the sample search becomes the departure trip. Any read or parse
            // failure is logged and gives null.
            val json = assets.open("sample-psearch.json").bufferedReader().use { it.readText() }
            Gson().fromJson(json, PSearchResponseModel::class.java)?.result?.firstOrNull()
        } catch (e: Exception) {
            AppLogger.logError(tag, "Could not read the sample trips: ${e.message}")
            null
        }
    }

    /** The ids of the bookable legs (connections left out), departure first. */
    private fun collectTripIds() {
        tripIds.clear()
        for (leg in bookableLegs(departureTrip)) tripIds.add(leg.trip_id)
        returnTrip?.let { trip -> for (leg in bookableLegs(trip)) tripIds.add(leg.trip_id) }
    }

    /**
     * Leg entries are written first and trip entries after, so when a trip's id equals one of its
     * legs' ids, the trip's reviews win.
     */
    private fun collectReviews() {
        for (leg in allLegs()) {
            reviewsByTripId[leg.trip_id] = leg.reviews
        }
        // A single-leg trip keeps its reviews on the trip itself.
        reviewsByTripId[departureTrip.trip_id] = departureTrip.reviews
        returnTrip?.let { reviewsByTripId[it.trip_id] = it.reviews }
    }

    /**
     * A multi-legged trip with null or empty triplegs counts as one leg: itself.
     */
    private fun legsOf(trip: MultiTripModel): List<MultiTripModel> =
        if (trip.isMultiLegged && !trip.triplegs.isNullOrEmpty()) trip.triplegs!! else listOf(trip)

    /**
     * Used for ids, prices, seat limits and fare info alike, so connection legs count in none of
     * them.
     */
    private fun bookableLegs(trip: MultiTripModel): List<MultiTripModel> =
        legsOf(trip).filterNot(ConnectionFilter)

    /**
     * Lists departure legs first, then return legs.
     */
    private fun allLegs(): List<MultiTripModel> =
        bookableLegs(departureTrip) + (returnTrip?.let { bookableLegs(it) } ?: emptyList())

    /** The live total of all legs for the chosen travellers; a leg not yet checked counts at its listed price. */
    private fun liveTotal(): BigDecimal = allLegs().sumBigDecimals { leg ->
        TripLinkHelper.getTripData(leg.trip_id, linkResponses)?.multiTripPrice
            ?: leg.multiTripPrice.multiply(BigDecimal(seats))
    }

    private fun maxSeats(): Int {
        // Takes the smallest positive seats_max among the legs' carriers: limits 6 and 3 give 3.
        // Carriers with no limit, or a limit of zero or less, are skipped, and with none left the
        // limit is 4.
        val limits = allLegs().mapNotNull(CarrierLookup).mapNotNull { it.book?.seats_max }.filter { it > 0 }
        return limits.minOrNull() ?: 4
    }

    private fun fetchTripInfo() {
        // Only legs whose carrier has non-empty tripinfo settings are fetched, all in one
        // background task.
        if (isScreenshotMode) return
        val infoTrips = ArrayList<String>()
        for (leg in allLegs()) {
            val info = CarrierLookup(leg)?.supplementalinfo?.tripinfo
            if (info != null && info.isNotEmpty()) infoTrips.add(leg.trip_id)
        }
        if (infoTrips.isNotEmpty()) {
            doAsync(task = FetchTripInfoTask(infoTrips, this))
        }
    }

    /** The card of the trip this leg belongs to (each card holds one row for its trip). */
    private fun findLegRow(tripId: String): View? {
        // A leg id leads to the departure or return card that holds it, and that card is found by
        // its trip's id. An id found in neither trip gives null.
        val container = findCachedViewById(R.id.tripsummary_trips) as LinearLayout
        for (trip in listOfNotNull(departureTrip, returnTrip)) {
            if (trip.trip_id == tripId || bookableLegs(trip).any { it.trip_id == tripId }) {
                return container.findViewWithTag(trip.trip_id)
            }
        }
        return null
    }

    private fun buildResultIntent(): Intent {
        val result = Intent()
        result.putStringArrayListExtra("UnavailableTrips", ArrayList(unavailableTrips))
        // Departure ids cover all its legs plus the trip itself, connections included. When
        // departureTrip was never set, there are none.
        val departureIds = if (::departureTrip.isInitialized) legsOf(departureTrip).map { it.trip_id } + departureTrip.trip_id else emptyList()
        // True only for a round trip where some unavailable id belongs to the departure.
        result.putExtra("RemoveDepartureTrips", returnTrip != null && unavailableTrips.any { departureIds.contains(it) })
        result.putExtra("updatedTrips", ArrayList(updatedTrips))
        returnTrip?.let { result.putExtra("returnTrip", it) }
        return result
    }

    private object AnalyticsManagerScreen {
        fun track() = app.analytics.AnalyticsManager.trackScreenView("Trip Summary Screen")
    }
}
