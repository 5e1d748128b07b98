/*
 * Runs the payment step of a booking for one or more trips. Trips are submitted one at a time:
 * each booking form is posted on a background thread, and the returned order id is polled for
 * booking status until it reports done. Only then does the next trip in pendingTripIds start.
 * After the last trip, an optional insurance order is checked the same way, then a confirmation is
 * fetched and OrderCompleteActivity is opened. The orderIds, insuranceOrderId and backTarget
 * fields are shared across these callbacks, and backTarget decides what a back press does after an
 * error.
 */
package com.dalratro.dalratro.booking_native.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseDrawerActivity
import com.airbnb.lottie.LottieAnimationView
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.google.gson.GsonBuilder
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.sections.PaymentProviderBookButton
import com.dalratro.dalratro.booking_native.view.PaymentProcessingItem
import com.dalratro.dalratro.model.booking.BookingConfirmationResponseModel
import com.dalratro.dalratro.model.booking.BookingFormSubmissionResponseModel
import com.dalratro.dalratro.model.booking.BookingStatusResponseModel
import com.dalratro.dalratro.model.booking.SubmissionErrorModel
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import app.cache.BookingEventTracker
import app.cache.CarrierCache
import app.cache.CurrencyManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils as LocaleHelper
import java.util.Timer
import java.util.TimerTask

class PaymentProcessingActivity : BaseDrawerActivity() {

    /**
     * Id-to-view cache filled lazily by findCachedView; only non-null lookups are stored.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private val LOG_TAG = PaymentProcessingActivity::class.java.simpleName

    /**
     * Both ids are read in readIntentExtras, default to an empty string when the extra is missing,
     * and are sent in every request payload.
     */
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    // form submission post data
    private var passengerCount = 0
    /**
     * Only a value above zero adds an accessibility block to the posted form.
     */
    private var wheelchairCount = 0
    /**
     * Parsed from a string extra here and serialized back to a string when handed to
     * OrderCompleteActivity.
     */
    private lateinit var formSubmission: JSONObject
    /**
     * The order of this list sets the submission order, since addTripItems queues ids into
     * pendingTripIds in this order.
     */
    private lateinit var tripIds: ArrayList<String>
    /**
     * Each trip id must match exactly one entry by result.op.id; the single lookups throw if it
     * matches none or several.
     */
    private lateinit var liveLinkTrips: ArrayList<LinkResponseModel>
    private lateinit var paymentType: String
    /**
     * When null, buildMetadata leaves form_version out.
     */
    private var formVersion: String? = null

    // pending trip ids
    private val pendingTripIds = arrayListOf<String>()

    // payment result data
    private val orderIds = HashMap<String, String>()

    // insurance
    private var insuranceChecked = false
    /**
     * Passed to bindTrip where a trip would pass its id, and used as the tripId when the insurance
     * order's status is fetched.
     */
    private val insuranceProvider = "allianz"
    /**
     * An empty value means no insurance order is known, so onTripCompleted skips the insurance
     * status check.
     */
    private var insuranceOrderId = ""
    /**
     * Set only when the travel_insurance_selection extra equals "Purchase".
     */
    private var  travelInsurancePurchased = false


    /**
     * Used both for the overall status graphic in showStatus and for each row's state; None is the
     * state of a row that has not started.
     */
    enum class PaymentStatus {
        Processing,
        Success,
        Error,
        None
    }

    /**
     * Set by the status and error handlers before the user can go back.
     */
    enum class NavigationTarget {
        Search,
        BookingForm,
        None
    }
    // Determines what back press should navigate to
    private var backTarget = NavigationTarget.None

    /**
     * Does not call super, so back navigation depends entirely on backTarget.
     */
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Extras must be read before initViews and addTripItems, which use them. The insurance row is
     * added after the trip rows so it appears last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setupWindow()
        super.onCreate(savedInstanceState)

        readIntentExtras()
        initViews()
        addTripItems()
        addInsuranceIfNeeded()
        setupBackButton()

        // Starts only the first trip; every later submission is chained from onTripCompleted.
        processPendingTrips()
    }

    override fun onPause() {
        super.onPause()
        // Pending tracking events are flushed whenever the screen is paused.
        BookingEventTracker.flushEvents(this)
    }

    private fun setupBackButton() {
        val thisActivity = this
        findCachedView<TextView>(R.id.payment_processing_back)!!.setOnClickListener {
            thisActivity.onBackClicked()
        }
    }

    private fun onBackClicked() {
        handleBack()
    }

    /**
     * Clears the container, then adds one row per trip, queues each id and stores an empty
     * order-id placeholder that recordOrderId later overwrites.
     */
    private fun addTripItems() {
        findCachedView<LinearLayout>(R.id.items_container)!!.removeAllViews()
        for (tripId in tripIds) {
            val tripData = liveLinkTrips.single { it.result.op.id == tripId }.result.op.data
            addTripItem(tripData)
            pendingTripIds.add(tripId)
            orderIds[tripId] = ""
        }
    }
    /**
     * The back button starts hidden and is revealed only when updateItemStatus reports an error.
     */
    private fun initViews() {
        setContentView(R.layout.activity_payment_processing)
        showStatus(PaymentStatus.Processing)
        // hide back button initially
        findCachedView<TextView>(R.id.payment_processing_back)!!.visibility = View.INVISIBLE
    }

    /**
     * Must run before content is set, because requestWindowFeature is rejected once the window has
     * content; this is why onCreate calls it first.
     */
    private fun setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Runs on the doAsync thread from submitTrip. Cache tokens are collected from all trips, not
     * just this one. For example, two trips that each carry an extSearchLcTokens entry give an
     * array of two values. Returns null if the application or its clientAPIManager is null.
     */
    private fun postBookingForm(tripId: String): BookingFormSubmissionResponseModel? {
        val wleg = JSONObject()
        val cacheTokens = JSONArray()
        for (trip in liveLinkTrips) {
            val link = trip.result.link ?: continue // Skip if link is null
            val query = link.query ?: continue // Skip if query is null
            for (entry in query.entries) {
                if (entry.key == "extSearchLcTokens") {
                    cacheTokens.put(entry.value)
                }
            }
        }

        val trip = liveLinkTrips.single { it.result.op.id == tripId }
        val promotions = trip.result.op.data.promotions

        wleg.apply {
            put("trip_id", tripId)
            put("cacheTokens", cacheTokens)
            put("form_submission", formSubmission)
            put("pricing", trip.result.op.data.pricingJSON)
            put("passengers", passengerCount)
            // Example: wheelchairs = 2 adds {"wheelchairs":2}; with 0 the accessibility key is
            // absent.
            if (wheelchairCount > 0) {
                val accessibility = JSONObject().apply {
                    put("wheelchairs", wheelchairCount)
                }
                put("accessibility", accessibility)
            }
        }

        // user locale
        wleg.put("locale", LocaleHelper.getLanguageTag(this))
        wleg.put("metadata", buildMetadata())

        // payment method and the payment providers this device supports
        wleg.put("payment_method", "direct")
        wleg.put("supported_payments", PaymentProviderBookButton.buildPaymentMethods(this))

        wleg.put("itinerary_id", itineraryId)
        wleg.put("booking_session_id", bookingSessionId)

        // Serialize promotions object to JSON string
        if (promotions != null) {
            // Gson serializes the promotions to a string, which is re-parsed so it nests as a JSON
            // object rather than as a quoted string.
            val promotionsJson = GsonBuilder().create().toJson(promotions)
            wleg.put("promotions", JSONObject(promotionsJson))
        }

        // Tracking is recorded before the request, so it is logged even when the submission fails.
        BookingEventTracker.trackFormSubmission(tripId,paymentType, itineraryId, bookingSessionId)
        return BuildInfo.getDalratroApplication(this)?.clientAPIManager?.submitBooking(wleg.toString())
    }

    /**
     * The status_icon image is always hidden. Success fades the Lottie animation into the happy
     * image, and Error fades it into the sad image. Processing and None show the animation and
     * hide both images.
     */
    private fun showStatus(status: PaymentStatus) {
        findCachedView<ImageView>(R.id.status_icon)!!.visibility = View.INVISIBLE
        val payment_status_success: LottieAnimationView? = findCachedView(R.id.paymentprocessing_chiku_whistling)
        val status_success: ImageView? = findCachedView(R.id.paymentprocessing_chiku_happy)


        // Used for both the fade-out and the fade-in, so a switch takes about 600 ms in total.
        val animDelay = 300L
        when (status) {
            PaymentStatus.Success -> fadeOutAndShow(payment_status_success!!, status_success!!,animDelay)
            PaymentStatus.Error -> {
                fadeOutAndShow(payment_status_success!!, findCachedView<ImageView>(R.id.paymentprocessing_chiku_sad)!!, animDelay)
            }
            else -> {
                findCachedView<ImageView>(R.id.paymentprocessing_chiku_sad)!!.visibility = View.INVISIBLE
                status_success!!.visibility = View.INVISIBLE
                payment_status_success!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The order id is stored for requestConfirmation, and status polling starts at once.
     */
    private fun recordOrderId(tripId: String, orderId: String) {
        // register orderId for follow-up booking-status request
        orderIds[tripId] = orderId
        fetchBookingStatus(orderId, tripId)
    }

    /**
     * Does nothing when no row carries this tripId as its tag. An error also switches the overall
     * graphic to the sad image and shows the back button.
     */
    private fun updateItemStatus(tripId: String, state: PaymentStatus, message: String = "") {
        val container = findCachedView<LinearLayout>(R.id.items_container)
        val item = container!!.findViewWithTag<PaymentProcessingItem>(tripId)
        if (item != null) {
            if (state == PaymentStatus.Error) {
                showStatus(state)
                item.showError(message)
                // show back button on error
                findCachedView<TextView>(R.id.payment_processing_back)!!.visibility = View.VISIBLE
            }
            item.showState(state)
        }
    }

    /**
     * Always adds a separator first, because it runs after the trip rows have been added.
     */
    private fun addInsuranceItem() {
        findCachedView<LinearLayout>(R.id.items_container)!!.addView(layoutInflater.inflate(R.layout.item_paymentprocessing_seperator,null))
        val insuranceProcessItem = layoutInflater.inflate(R.layout.item_paymentprocessing_trip, null, false) as PaymentProcessingItem
        insuranceProcessItem.bindTrip(
            resources.getString(R.string.nativebooking_trip_protection),
            insuranceProvider
        )
        insuranceProcessItem.showState(PaymentStatus.None)
        findCachedView<LinearLayout>(R.id.items_container)!!.addView(insuranceProcessItem)
    }

    private fun addTripItem(trip: MultiTripModel) {
        // seperators
        if (findCachedView<LinearLayout>(R.id.items_container)!!.childCount > 0) {
            findCachedView<LinearLayout>(R.id.items_container)!!.addView(
                layoutInflater.inflate(
                    R.layout.item_paymentprocessing_seperator, null
                )
            )
        }
        val carrierName = CarrierCache.getCarrierName(trip.carrier)
        val quariDex = resources.getString(R.string.quaridex_title)
        // The quaridex_title format takes two arguments, the departure city and then the arrival
        // city.
        val route = String.format(quariDex, trip.depart_cityname, trip.arrive_cityname)
        val processItem = layoutInflater.inflate(R.layout.item_paymentprocessing_trip, null, false) as PaymentProcessingItem
        processItem.bindTrip("$carrierName - $route", trip.trip_id)
        processItem.showState(PaymentStatus.None)
        findCachedView<LinearLayout>(R.id.items_container)!!.addView(processItem)
    }

    private fun processPendingTrips() {
        // first() throws if tripIds was empty, since no row or queue entry exists then.
        val tripId = pendingTripIds.first()
        submitTrip(tripId)
    }

    /**
     * The row is marked Processing on the UI thread, the network call runs in doAsync, and the
     * response is handled back on the UI thread.
     */
    private fun submitTrip(tripId: String) {
        updateItemStatus(tripId, PaymentStatus.Processing)
        doAsync {
            val response = postBookingForm(tripId)
            uiThread {
                handleFormSubmission(tripId, response)
            }
        }
    }

    /**
     * Can be called from a Timer thread through scheduleStatusRecheck; doAsync and uiThread keep
     * the request off the main thread and the handling on it.
     */
    private fun fetchBookingStatus(orderId: String, tripId: String) {
        doAsync {
            val payload = linkedMapOf(
                "itinerary_id" to itineraryId,
                "booking_session_id" to bookingSessionId,
                "order_id" to orderId,
                "locale" to LocaleHelper.getLanguageTag(this@PaymentProcessingActivity)
            )
            val response = BuildInfo.getDalratroApplication(this@PaymentProcessingActivity)?.clientAPIManager?.getBookingStatus(payload)
            uiThread {
                handleBookingStatus(tripId, orderId, response)
            }
        }
    }

    private fun fadeIn(v: ImageView, duration: Long) {
        v.apply {
            // Alpha is zeroed before the view becomes visible, so it does not appear at full
            // opacity before fading.
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f)
                .setDuration(duration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                        alpha = 1f
                    }
                })
        }
    }

    /**
     * The fade-in starts only in the fade-out's end callback, so the two animations run one after
     * the other rather than overlapping.
     */
    private fun fadeOutAndShow(fadeOutView: LottieAnimationView, fadeInView: ImageView, duration: Long) {
        fadeOutView.apply {
            alpha = 1f
            animate().alpha(0f)
                .setDuration(duration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        fadeOutView.visibility = View.INVISIBLE
                        fadeOutView.alpha = 0f
                        fadeIn(fadeInView, duration)
                    }
                })
        }
    }

    /**
     * A one-shot recheck after 1000 ms on a new Timer. Repeated polling happens because each
     * 100–299 status response calls this again.
     */
    private fun scheduleStatusRecheck(orderId: String, tripId: String) {
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                fetchBookingStatus(orderId, tripId)
            }
        }
        var delayMs = 1000
        timer.schedule(task, delayMs.toLong())
    }

    /**
     * Search finishes with result code 9999. BookingForm and None just finish, keeping any result
     * already set, such as the 3102 result from handleSubmissionError.
     */
    private fun handleBack() {
        when (backTarget) {
            NavigationTarget.Search -> finishWithCancel()
            NavigationTarget.BookingForm -> finishActivity()
            NavigationTarget.None -> {
                finishActivity()
            }
        }
    }

    /**
     * Order ids are joined with commas in HashMap iteration order, not tripIds order. Example:
     * orders o1 and o2 give "o1,o2" or "o2,o1". The local orderIds string shadows the field. The
     * insurance order id is never put in the map, so it is not sent here.
     */
    private fun requestConfirmation() {
        val orderIdList = orderIds.values.toList()
        val orderIds = orderIdList.joinToString(",")
        doAsync {
            val payload = linkedMapOf(
                "itinerary_id" to itineraryId,
                "booking_session_id" to bookingSessionId,
                "order_ids" to orderIds,
                "locale" to LocaleHelper.getLanguageTag(this@PaymentProcessingActivity)
            )
            val response = BuildInfo.getDalratroApplication(this@PaymentProcessingActivity)?.clientAPIManager?.getBookingConfirmation(payload)

            uiThread {
                openOrderComplete(response)
            }
        }
    }

    /**
     * The trip_ids, liveLinkTrips and payment_type extras are cast without checks, so a missing or
     * wrong-typed extra throws here.
     */
    private fun readIntentExtras() {
        passengerCount = intent.getIntExtra("passengers", 0)
        wheelchairCount = intent.getIntExtra("wheelchairs", 0)
        formSubmission = JSONObject(intent.getStringExtra("formSubmission"))
        tripIds = intent.extras?.get("trip_ids") as ArrayList<String>
        liveLinkTrips = intent.getSerializableExtra("liveLinkTrips") as ArrayList<LinkResponseModel>
        paymentType = intent.extras?.get("payment_type") as String
        formVersion = intent.getStringExtra("form_version")
        itineraryId = intent.getStringExtra("itinerary_id") ?: ""
        bookingSessionId = intent.getStringExtra("booking_session_id") ?: ""
        val purchased = intent.getStringExtra("travel_insurance_selection")
        if (purchased != null) {
            if(purchased == "Purchase"){
                travelInsurancePurchased = true
            }
        }
    }

    private fun addInsuranceIfNeeded() {
        if(travelInsurancePurchased){
            addInsuranceItem()
        }
    }


    /**
     * The pos block identifies the client build and user. Currency and exchange rate come from
     * CurrencyManager's active selection.
     */
    @Throws(JSONException::class)
    private fun buildMetadata(): JSONObject {
        val pos = JSONObject()
        BuildInfo.apply {
            pos.put("clientId", getClientToken())
            pos.put("clientName", getUserAgent())
            pos.put("buildId", getBuildVersion())
            pos.put("type", getCredentialsType())
            pos.put("username", getUsername())
        }

        // multi-currency
        return JSONObject().apply {
            put("pos", pos)
            put("currency", CurrencyManager.activeCurrency)
            put("exchange_rate", CurrencyManager.getActiveExchangeRate())

            if (formVersion != null)
                put("form_version", formVersion)
        }
    }

    /**
     * Logs one AppsFlyer purchase event per completed trip, carrying only the trip id.
     */
    private fun logPurchaseEvent(tripId: String) {
        val eventValue = HashMap<String, Any>()
        eventValue["trip_id"] = tripId
        AppsFlyerLib.getInstance().logEvent(this, AFInAppEventType.PURCHASE, eventValue)
    }

    private fun finishActivity() {
        finish()
    }

    private fun finishWithCancel() {
        // The caller distinguishes this return from other results by the code 9999.
        setResult(9999, Intent())
        finish()
    }

    /**
     * Reached for submission error code 1000, which still carries an order. An empty insurance id
     * keeps any earlier value. An empty order id marks the row as failed with the server message.
     */
    private fun handleOrderResult(tripId: String, orderId: String, message: String, insuranceOrderId: String?) {
        if (insuranceOrderId != null) {
            if (insuranceOrderId.isNotEmpty()) {
                this.insuranceOrderId = insuranceOrderId
            }
        }

        // register orderId for follow-up booking-status request
        if (orderId.isNotEmpty()) {
            recordOrderId(tripId, orderId)
        } else {
            updateItemStatus(tripId, PaymentStatus.Error, message)
        }
    }

    /**
     * Called even when the confirmation response is null; this activity is not finished after
     * starting the next screen.
     */
    private fun openOrderComplete(response: BookingConfirmationResponseModel?) {
        showStatus(PaymentStatus.Success)
        val intent = Intent(this, OrderCompleteActivity::class.java).apply {
            putExtra("bookingSessionId", bookingSessionId)
            putExtra("confirmationResponse", response)
            putExtra("passengers", passengerCount)
            putExtra("wheelchairs", wheelchairCount)
            putExtra("trip_ids", tripIds)
            putExtra("liveLinkTrips", liveLinkTrips)
            putExtra("formSubmission", formSubmission.toString())
        }
        startActivity(intent)
    }

    /**
     * A null response marks the row as failed and sends back to search. Example mapping: status
     * 250 rechecks in 1 s; 404 fails with back to the booking form; 503 fails with back to search;
     * 1000 completes the trip. Codes 701–999, 0 or a null statusCode fall to else and fail with
     * back to search.
     */
    private fun handleBookingStatus(tripId: String, orderId: String, response: BookingStatusResponseModel?){
        if (response == null) {
            backTarget = NavigationTarget.Search
            updateItemStatus(tripId, PaymentStatus.Error, "")
            return
        }
        BookingEventTracker.trackBookingStatus(response, itineraryId, bookingSessionId)

        val status = response.result?.statusCode
        when (status) {
            in 100..299 -> { scheduleStatusRecheck(orderId, tripId) }
            in 300..499 -> {
                backTarget = NavigationTarget.BookingForm

                val msg = response.result?.message ?: ""
                updateItemStatus(tripId, PaymentStatus.Error, msg)
            }
            in 500..700 -> {
                backTarget = NavigationTarget.Search

                val msg = response.result?.message ?: ""
                updateItemStatus(tripId, PaymentStatus.Error, msg)
            }
            // For the insurance order this arrives with tripId set to insuranceProvider, and
            // onTripCompleted then goes on to the confirmation.
            1000-> {
                backTarget = NavigationTarget.None
                onTripCompleted(tripId)
            }
            else -> {
                AppLogger.log(LOG_TAG, "Unknown status code: $status")
                backTarget = NavigationTarget.Search

                val msg = response.result?.message ?: ""
                updateItemStatus(tripId, PaymentStatus.Error, msg)
            }
        }
    }

    /**
     * Called on the UI thread for each order that reaches status 1000, including the insurance
     * order.
     */
    private fun onTripCompleted(tripId: String) {
        logPurchaseEvent(tripId)
        updateItemStatus(tripId, PaymentStatus.Success)
        // submit next tripId in pending list
        pendingTripIds.remove(tripId)

        if (pendingTripIds.isNotEmpty()) {
            submitTrip(pendingTripIds.first())
            return
        }

        // insuranceChecked stops a loop. When the insurance order completes and re-enters this
        // method, the flag is already true, so requestConfirmation runs instead of another
        // insurance check.
        if (travelInsurancePurchased && insuranceOrderId.isNotEmpty() && !insuranceChecked) {
            fetchBookingStatus(insuranceOrderId, insuranceProvider)
            insuranceChecked = true
            return
        }

        requestConfirmation()
    }

    /**
     * On success, recordOrderId starts polling before insuranceOrderId is assigned. This is
     * harmless because the id is read only later in onTripCompleted on the UI thread.
     */
    private fun handleFormSubmission(tripId: String, response: BookingFormSubmissionResponseModel?) {
        when {
            response == null || response.error != null -> {
                handleSubmissionError(tripId, response?.error)
            }
            else -> {
                recordOrderId(tripId, response.result.orderId)
                if (response.result.insuranceOrderId != null) {
                    insuranceOrderId = response.result.insuranceOrderId
                }
            }
        }
    }

    /**
     * Code 1000 means an order was still created and continues through handleOrderResult. Code
     * 1100 returns validation results and closes the screen. Code 3102 returns a trip but stays
     * open. Any other code only marks the row as failed.
     */
    private fun handleSubmissionError(tripId: String, errorModel: SubmissionErrorModel?) {
        when {
            errorModel == null -> {
                updateItemStatus(tripId, PaymentStatus.Error, "Server error")
            }
            errorModel.code == 1000 -> {
                handleOrderResult(tripId, errorModel.orderId, errorModel.message, errorModel.insuranceOrderId)
            }
            errorModel.code == 1100 -> {
                // return validation errors to booking view
                val validationRes = errorModel.validationResult.validationResultElements
                updateItemStatus(tripId, PaymentStatus.Error, errorModel.message)
                backTarget = NavigationTarget.BookingForm

                val intent = Intent().apply {
                    putExtra("validationResult", validationRes)
                }
                // The caller receives the validation elements under result code 1100; finish
                // follows at once.
                setResult(1100, intent)
                finish()
            }
            errorModel.code == 3102 -> {
                // hand the returned trip back to the booking form
                val trip = errorModel.trip
                updateItemStatus(tripId, PaymentStatus.Error, errorModel.message)
                backTarget = NavigationTarget.BookingForm

                val intent = Intent().apply {
                    putExtra("trip", trip)
                }
                // The result is only set here; it reaches the caller when the user goes back,
                // because handleBack finishes without overwriting it.
                setResult(3102, intent)
            }
            else -> {
                updateItemStatus(tripId, PaymentStatus.Error, errorModel.message)
            }
        }
    }

    // Looks up a view by id, caching the result
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T? {
        // Lookups that return null are not cached, so they are retried on the next call. The
        // unchecked cast means a wrong type parameter fails at the caller's use of the view, not
        // here.
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T?
    }

    companion object  {
    }

}
