/*
 * Runs the native booking screen. It reads the chosen trips from the launching intent and builds
 * the list of bookable trip ids. A background task then fetches trip info, the generated booking
 * form and locality data, and the form sections are bound on the UI thread. When the book button
 * is pressed, card entries are written into the form model and checked locally, then the form is
 * sent for server validation. Field results are drawn back onto views tagged with field ids, and a
 * pass opens the payment processing screen. Form state, quote summary and validation flags live in
 * activity fields shared by these steps, and views are reached through an id cache.
 */
package com.dalratro.dalratro.booking_native.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import com.appsflyer.AppsFlyerLib
import com.google.android.material.textfield.TextInputLayout
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.sections.BillingSection
import com.dalratro.dalratro.booking_native.ui.sections.CarrierSection
import com.dalratro.dalratro.booking_native.ui.sections.ContactInfoSection
import com.dalratro.dalratro.booking_native.ui.sections.FootNotes
import com.dalratro.dalratro.booking_native.ui.sections.InsuranceGroup
import com.dalratro.dalratro.booking_native.ui.sections.PassengerSection
import com.dalratro.dalratro.booking_native.ui.sections.PaymentProviderBookButton
import com.dalratro.dalratro.booking_native.ui.sections.QuoteSummary
import com.dalratro.dalratro.booking_native.ui.sections.ReservationWarning
import com.dalratro.dalratro.booking_native.view.CreditCardInputView
import com.dalratro.dalratro.common.KeyManager
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.dalratro.dalratro.model.PaymentProvider
import com.dalratro.dalratro.model.booking.BookingMetaModel
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel
import com.dalratro.dalratro.model.booking.QuoteSummaryModel
import com.dalratro.dalratro.model.booking.TravelInsuranceModel
import com.dalratro.dalratro.model.booking.ValidationFieldModel
import com.dalratro.dalratro.model.booking.ValidationResultModel
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.dalratro.dalratro.tripsummary.view.TripinfoView

import io.card.payment.CreditCard

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

import app.analytics.AnalyticsManager as AnalyticsTracker
import app.analytics.EventTracker
import auth.AuthController
import auth.AuthUtils
import app.base.BaseDrawerActivity as BaseActivity
import app.callback.AuthHandler
import events.UpdateEvent as ActionEvent
import formactions.FormActionManager
import app.cache.BookingEventTracker as BookingSessionTracker
import app.cache.CarrierCache as CarrierManager
import app.cache.CurrencyManager
import app.cache.LocalityManager
import screens.ScreenRegistry
import store.BookingStore
import app.trips.PassengerInfoStore
import utils.ActivityObserver
import app.util2.BuildInfo
import app.util2.ContextUtils as DeviceUtils
import app.util2.AppLogger as Logger

// Full booking flow with native validation, insurance selection, and payment screen
class NativeBookingActivity : BaseActivity() {

    /**
     * Created lazily by getBookingController, then connected and handed to BookingStore in
     * initBookingController. onStart, onStop and onActivityResult forward to it only when it is
     * non-null.
     */
    private var bookingController: AuthController? = null
    /**
     * Set from the "departureTrip" extra in readIntentExtras, which must run before buildTripIds,
     * fetchTripInfo or bindSections read it.
     */
    internal lateinit var departureTrip: MultiTripModel
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String
    /**
     * Stays null for a one-way booking; every return-trip step is wrapped in a null check.
     */
    internal var returnTrip: MultiTripModel? = null
    internal var passengers: Int = 0
    private var wheelchairs: Int = 0
    /**
     * Live-link responses for the booked trips; they supply prices, cache tokens and the op data
     * that handleTripIntent replaces.
     */
    internal lateinit var liveLinkTrips: ArrayList<LinkResponseModel>
    /**
     * Ordered ids of all non-connection legs, departure first and return after, as built by
     * buildTripIds. It is sent with every form, validation and payment request.
     */
    private lateinit var tripIds: ArrayList<String>
    /**
     * Refreshed by every loadBookingForm call and cleared by loadFormAsync. Null makes price and
     * insurance lookups skip the insurance part.
     */
    internal var quoteSummary: QuoteSummaryModel? = null
    /**
     * The generated form model. Card fills, payment selection and field values are written into
     * it, and it is serialized for validation and payment. Null after a failed load stops
     * bindSections from running.
     */
    internal var generationResult: GenerationResultModel? = null
    /**
     * Only replaced on a full load (newForm false). It supplies the locality source id, the
     * payment provider and the form version.
     */
    private var bookingMeta: BookingMetaModel? = null
    private var tripinfoResponse: TripinfoResponseModel? = null
    /**
     * Scratch flag for one validation pass: applyValidationResults sets it true and any invalid
     * leaf field in applyFieldValidation clears it.
     */
    private var fieldsValid: Boolean = false
    /**
     * Result of the last server validation; submitBookingForm opens the payment screen only when
     * it is true.
     */
    private var validationPassed: Boolean = false
    internal val className: String = NativeBookingActivity::class.java.simpleName
    /**
     * Reset to "CREDIT_CARD" by submitPayment and passed to the payment screen as "payment_type".
     */
    private var paymentType: String = "CREDIT_CARD"

    /**
     * Connection callbacks for the booking controller; only a failure has an effect, logging the
     * error text from AuthUtils.
     */
    private val bookingListener: AuthHandler = object : AuthHandler {
        override fun onSuccess() {}
        override fun onFailure(e: Exception) {
            val instance: Logger = Logger
            instance.logError(className, "onFailure: ${AuthUtils.errorMessage(e)}")
        }

        override fun onSignOut() {}
    }

    /**
     * Sends an analytics event only for the "travelInsuranceSelection" field. The value "Purchase"
     * gives "protection_yes" and anything else gives "protection_no". The label is a JSON string
     * holding the insurance models, the trip ids, and the itinerary and session ids.
     */
    private fun trackInsuranceChoice(type: String?, value: String) {
        if (type == "travelInsuranceSelection") {
            val event: String = if (value == "Purchase") "protection_yes" else "protection_no"
            val map: MutableMap<String, Any> = HashMap<String, Any>()
            val insurance: JSONArray = JSONArray()
            // Each insurance model is put into the array as an object, so the label text depends
            // on how JSONObject renders that type.
            quoteSummary?.travelInsurance?.forEach { model: TravelInsuranceModel -> insurance.put(model) }

            val trip_ids: JSONArray = JSONArray()
            tripIds.forEach { item: String -> trip_ids.put(item) }

            map["insurance"] = insurance
            map["itinerary_id"] = this.itineraryId
            map["trip_ids"] = trip_ids
            map["booking_session_id"] = this.bookingSessionId
            AnalyticsTracker.trackStructuredEvent("booking_form", "click", event, JSONObject(map as Map<*, *>).toString())
        }
    }

    /**
     * Both place extras must be present: when either is missing the method logs and returns before
     * the return trip, passenger and wheelchair counts, live-link trips and ids are read. Missing
     * ids fall back to an empty string.
     */
    private fun readIntentExtras() {
        this.departureTrip = intent.extras?.get("departureTrip") as MultiTripModel
        val departureDate = intent.extras?.get("departureDate") as String

        if (intent.extras?.get("originPlace") == null) {
            Logger.logError(className, "Missing intent value for originPlace")
            return
        }
        val originPlace = intent.extras?.get("originPlace") as PlaceModel

        if (intent.extras?.get("destinationPlace") == null) {
            Logger.logError(className, "Missing intent value for destinationPlace")
            return
        }
        val destinationPlace = intent.extras?.get("destinationPlace") as PlaceModel

        this.returnTrip = intent.extras?.get("returnTrip") as MultiTripModel?
        val returnDate = intent.getStringExtra("returnDate")
        this.passengers = intent.getIntExtra("passengers", 0)
        this.wheelchairs = intent.getIntExtra("wheelchairs", 0)
        this.liveLinkTrips = intent.getSerializableExtra("liveLinkTrips") as ArrayList<LinkResponseModel>
        itineraryId = intent.getStringExtra("itinerary_id") ?: ""
        bookingSessionId = intent.getStringExtra("booking_session_id") ?: ""
    }

    /**
     * Collects bookable trip ids. A multi-legged trip adds each leg that is not a connection, in
     * leg order, and a single trip adds its own id. For example, departure legs [A, connection C,
     * B] and a single return R give [A, B, R]. A null leg list counts as empty.
     */
    private fun buildTripIds(): ArrayList<String> {
        this.tripIds = ArrayList()
        val dep = this.departureTrip
        if (dep.isMultiLegged) {
            val tripeLegs = dep.triplegs ?: emptyList<MultiTripModel>()
            val filteredLegs = ArrayList<MultiTripModel>()
            tripeLegs.forEach { item ->
                val typedItem = item as MultiTripModel
                if (!typedItem.isConnection) {
                    filteredLegs.add(typedItem)
                }
            }
            filteredLegs.forEach { tripeLeg: MultiTripModel ->
                this.tripIds.add(tripeLeg.trip_id)
            }
        } else {
            this.tripIds.add(dep.trip_id)
        }

        // The return trip's ids always follow the departure ids, so the request order matches
        // departure then return.
        returnTrip?.let { ret ->
            if (ret.isMultiLegged) {
                val tripeLegs = ret.triplegs ?: emptyList<MultiTripModel>()
                val filteredLegs = ArrayList<MultiTripModel>()
                tripeLegs.forEach { item ->
                    val typedItem = item as MultiTripModel
                    if (!typedItem.isConnection) {
                        filteredLegs.add(typedItem)
                    }
                }
                filteredLegs.forEach { tripeLeg: MultiTripModel ->
                    this.tripIds.add(tripeLeg.trip_id)
                }
            } else {
                this.tripIds.add(ret.trip_id)
            }
        }

        return this.tripIds
    }

    /**
     * Sums every live-link trip's price with fees and taxes in the active currency, then adds all
     * insurance prices when the summary view has trip insurance switched on. For example, trips at
     * 40.00 and 25.50 with one insurance of 7.00 selected give 72.50, or 65.50 without insurance.
     */
    private fun calculateTotalPrice(): BigDecimal {
        val currency: String = CurrencyManager.activeCurrency
        var totalPrice: BigDecimal = BigDecimal(0.0)
        val trips = this.liveLinkTrips
        trips.forEach { trip: LinkResponseModel ->
            totalPrice = totalPrice.add(
                trip.result.op.data.getMultiTripPriceWithFeesAndTaxes(currency)
            )
        }

        // The summary view's current flag, not the form value, decides whether insurance enters
        // the total; it is changed through updateAddTripInsurance.
        val summary = findCachedView(R.id.quoteSummary) as QuoteSummary

        if (summary.addTripInsurance) {
            var insPrice: BigDecimal = BigDecimal(0.0)
            quoteSummary?.travelInsurance?.forEach { model: TravelInsuranceModel ->
                insPrice = insPrice.add(model.getInsurancePrice())
            }

            totalPrice = totalPrice.add(insPrice)
        }

        return totalPrice
    }

    private fun formatTotalPrice(): String {
        val amount: BigDecimal = calculateTotalPrice()
        return CurrencyManager.formatPrice(this, amount)
    }

    /**
     * True only when the region is a key of the table and the currency is the one paired with it.
     * For example, ("US", "USD") and ("CA", "CAD") pass, ("US", "CAD") fails on the pair, and
     * ("MX", "USD") fails on the region.
     */
    private fun isTripInsuranceSupported(region: String, currencyCode: String): Boolean {
        val currency: Map<String, String> = mapOf("US" to "USD", "CA" to "CAD")

        val isRegionSupported: Boolean = currency.keys.contains(region)
        val isCurrencyValid: Boolean = currency.values.contains(currencyCode)
        val isPairValid: Boolean = currency[region] == currencyCode

        return isRegionSupported && isCurrencyValid && isPairValid
    }

    /**
     * Applies the country and currency check, then rejects listed territory codes for that
     * country. For example, ("US", "PR", "USD") is false and ("US", "TX", "USD") is true. A
     * country without a list, such as "CA", never rejects by state.
     */
    private fun isStateInsuranceSupported(country: String, state: String, currencyCode: String): Boolean {
        val protectedRegions: Map<String, Map<String, String>> = mapOf("US" to mapOf(
            "AS" to "American Samoa",
            "GU" to "Guam",
            "MP" to "Northern Mariana Islands",
            "PR" to "Puerto Rico",
            "UM" to "United States Minor Outlying Islands",
            "VI" to "Virgin Islands"
        ))

        val isCountryValid: Boolean = isTripInsuranceSupported(country, currencyCode)
        val isProtectedRegion: Map<String, String>? = protectedRegions[country]
        // A missing territory map gives null, which compares unequal to true, so such states count
        // as not restricted.
        val isNotRestricted: Boolean = isProtectedRegion?.containsKey(state) != true

        return isCountryValid && isNotRestricted
    }

    /**
     * Builds the form request and calls the API synchronously, so it must run off the main thread;
     * both callers use doAsync. With newForm true only the quote summary is replaced, and the form
     * the user is filling in and its metadata stay unchanged.
     */
    private fun loadBookingForm(newForm: Boolean = false) {
        val tokens = JSONArray()
        val trips = this.liveLinkTrips
        trips.forEach { trip: LinkResponseModel ->
            for (entry in trip.result.link?.query?.entries ?: return@forEach) {
                if (entry.key == "extSearchLcTokens") {
                    tokens.put(entry.value)
                }
            }
        }

        val tripIdArr = JSONArray()
        val ids = this.tripIds
        ids.forEach { item: String -> tripIdArr.put(item) }

        val meta = JSONObject()
        meta.put("mobile", true)
        meta.put("form_version", "2.4.0")

        val access = JSONObject()
        // Unlike the validation request, the wheelchair count is always sent here, including zero.
        access.put("wheelchairs", this.wheelchairs)

        val payload = JSONObject()
        payload.put("trip_ids", tripIdArr)
        payload.put("cacheTokens", tokens)
        payload.put("passengers", this.passengers)
        payload.put("locale", DeviceUtils.getLanguageTag(this))
        payload.put("currency", CurrencyManager.activeCurrency)
        payload.put("accessibility", access)
        payload.put("itinerary_id", this.itineraryId)
        payload.put("booking_session_id", this.bookingSessionId)
        payload.put("supported_payments", PaymentProviderBookButton.buildPaymentMethods(this))
        payload.put("meta", meta)

        val service = BuildInfo.getDalratroApplication(this)?.clientAPIManager
        val response = service?.getBookingFormCombined(payload)

        // On a null response or a response error, the fields keep whatever they held before. After
        // loadFormAsync cleared them, that means null and the error dialog.
        if (response != null && response.error == null) {
            quoteSummary = response.result?.summary
            if (!newForm) {
                generationResult = response.result?.form
                bookingMeta = response.meta
            }
        } else {
            Log.e(className, "Error in response")
        }
    }

    /**
     * Clears the three loaded fields first, so a failed load cannot bind stale data. Trip info is
     * fetched before the form so that the summary binds with it. The sections are bound only when
     * both the form and locality data are available; otherwise the overlay stays up behind an
     * error dialog.
     */
    private fun loadFormAsync() {
        quoteSummary = null
        generationResult = null
        bookingMeta = null
        showOverlay()
        doAsync {
            fetchTripInfo()
            loadBookingForm()
            val hasLocality = hasLocalityData()
            uiThread {
                if (generationResult != null && hasLocality) {
                    bindSections()
                    hideOverlay()
                } else {
                    showErrorDialog()
                }
            }
        }
    }

    /**
     * Needs the locality source id from the booking metadata. The check passes if LocalityManager
     * already holds that id, or if a synchronous fetch of it returns a value. It is called from
     * the background task.
     */
    private fun hasLocalityData(): Boolean {
        val id = this.bookingMeta?.dataSources?.localities ?: return false
        if (LocalityManager.isCurrentLocalityUrl(id)) return true
        val service = BuildInfo.getDalratroApplication(this)?.clientAPIManager
        return service?.getLocality(id, false) != null
    }

    /**
     * Sends one trip-info request for the ids of legs whose carrier has non-empty supplemental
     * trip info, with the same connection filtering as buildTripIds. When no leg qualifies, no
     * request is made and the previous response is kept.
     */
    private fun fetchTripInfo() {
        val infoTrips: MutableList<String> = ArrayList()
        val dep = this.departureTrip

        if (dep.isMultiLegged) {
            // Multi-legged trips must carry a leg list here; a null list throws, unlike
            // buildTripIds, which treats it as empty.
            dep.triplegs!!.filter { !it.isConnection }.forEach { tripeLeg: MultiTripModel ->
                val carrier = CarrierManager.getCarrier(tripeLeg.carrier)
                val info = carrier?.supplementalinfo?.tripinfo
                if (info != null && info.isNotEmpty()) {
                    infoTrips.add(tripeLeg.trip_id)
                }
            }
        } else {
            val carrier = CarrierManager.getCarrier(dep.carrier)
            val info = carrier?.supplementalinfo?.tripinfo
            if (info != null && info.isNotEmpty()) {
                infoTrips.add(dep.trip_id)
            }
        }

        this.returnTrip?.let { ret ->
            if (ret.isMultiLegged) {
                ret.triplegs!!.filter { !it.isConnection }.forEach { tripeLeg: MultiTripModel ->
                    val carrier = CarrierManager.getCarrier(tripeLeg.carrier)
                    val info = carrier?.supplementalinfo?.tripinfo
                    if (info != null && info.isNotEmpty()) {
                        infoTrips.add(tripeLeg.trip_id)
                    }
                }
            } else {
                val carrier = CarrierManager.getCarrier(ret.carrier)
                val info = carrier?.supplementalinfo?.tripinfo
                if (info != null && info.isNotEmpty()) {
                    infoTrips.add(ret.trip_id)
                }
            }
        }

        if (infoTrips.isNotEmpty()) {
            val ids = JSONArray()
            infoTrips.forEach { item: String -> ids.put(item) }

            val params = JSONObject()
            params.put("trip_ids", ids)
            params.put("locale", DeviceUtils.getLanguageTag(this))
            params.put("fields", "termsAndConditions,fareTitle")

            val service = BuildInfo.getDalratroApplication(this)?.clientAPIManager
            this.tripinfoResponse = service?.getTripInfo(params)
        }
    }

    /**
     * Records the credit-card click in both the analytics tracker and AppsFlyer before a payment
     * attempt.
     */
    private fun logCreditCardClick() {
        AnalyticsTracker.trackStructuredEvent("booking_form", "click", "creditcard", "")
        val payMap: HashMap<String, Any> = HashMap()
        payMap["payment_type"] = "creditcard"
        AppsFlyerLib.getInstance().logEvent(this, "booking_form_click", payMap)
    }

    /**
     * Fills the card input view from a card scan result when the returned intent carries one; no
     * input view or no extra leaves the form unchanged.
     */
    private fun handleScanResult(data: Intent?) {
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            val scanResult = data.getParcelableExtra<CreditCard>("io.card.payment.scanResult")
            val inputView = findViewById<CreditCardInputView?>(R.id.creditcard_input_view)
            inputView?.fillFromScannedCard(scanResult)
        }
    }

    /**
     * Applies a validation result passed back by another screen to the form views, then scrolls to
     * its first error as a fresh submission would.
     */
    private fun handleValidationIntent(data: Intent?) {
        val item = data?.getSerializableExtra("validationResult")
        if (item is ValidationResultModel) {
            val scrollView = findCachedView(R.id.generalForm) as LinearLayout
            handleValidationResult(item, applyValidationResults(scrollView, item))
        }
    }

    /**
     * Replaces the live-link op data of the changed trip and reloads only the quote summary. It
     * then refreshes the summary view and total on the UI thread, and hides the overlay even when
     * the extra held no trip.
     */
    private fun handleTripIntent(data: Intent?) {
        showOverlay()
        val item = data?.getSerializableExtra("trip")
        val trip = item as? MultiTripModel
        doAsync {
            if (trip != null) {
                // The changed trip replaces its live-link data, so prices and the next booking use it.
                liveLinkTrips.single { it.result.op.id == trip.trip_id }.result.op.data = trip
                loadBookingForm(true)
            }
            uiThread {
                (findCachedView(R.id.quoteSummary) as QuoteSummary).updateTotalPrice(quoteSummary, liveLinkTrips)
                updateTotalPrice()
                hideOverlay()
            }
        }
    }

    /**
     * Stores the outcome. On failure it scrolls to the first field with an error: card section ids
     * scroll to the billing section, other ids scroll to the view tagged with that id after 200
     * ms, and an empty id does not scroll.
     */
    private fun handleValidationResult(result: ValidationResultModel, passed: Boolean) {
        if (passed) {
            validationPassed = true
        } else {
            validationPassed = false
            Log.e(className, "Error on the form")
            val errorId = result.firstIdWithError
            Log.e(className, "Field: $errorId")
            if (errorId.isNotEmpty()) {
                if (errorId.startsWith("creditCardSection") || errorId.startsWith("encryptedCardSection")) {
                    scrollToBillingSection()
                } else {
                    scrollToTagDelayed(errorId, 200)
                }
            }
        }
    }

    /**
     * Binds every section from the loaded form in this order, then refreshes the total, updates
     * the reservation warning, scrolls to the top and queues passenger focus. Form actions are
     * initialized last, after all sections have added their views to the general form container.
     */
    private fun bindSections() {
        val summary = findCachedView(R.id.quoteSummary) as QuoteSummary
        summary.bind(quoteSummary, this.passengers, this.departureTrip, this.returnTrip, this.liveLinkTrips, this.tripinfoResponse, this)

        val passenger = findCachedView(R.id.passengerSection) as PassengerSection
        // The same general-form container is passed to the passenger, billing and contact
        // sections; findCachedView returns one cached view for each lookup.
        val bookingForm = findCachedView(R.id.generalForm) as LinearLayout
        passenger.populate(bookingForm, generationResult, itineraryId, bookingSessionId)

        val billing = findCachedView(R.id.billingSection) as BillingSection
        val bfBilling = findCachedView(R.id.generalForm) as LinearLayout
        // Defaults to Fiserv when the metadata has no payment provider, as the book button does.
        val provider = this.bookingMeta?.paymentProvider ?: PaymentProvider.Fiserv
        billing.bindForm(bfBilling, generationResult, itineraryId, bookingSessionId, provider)

        val contact = findCachedView(R.id.contactInfoSection) as ContactInfoSection
        val bfContact = findCachedView(R.id.generalForm) as LinearLayout
        contact.populate(bfContact, generationResult, itineraryId, bookingSessionId)

        val carrier = findCachedView(R.id.carrierSection) as CarrierSection
        carrier.populate(generationResult, departureTrip, returnTrip, itineraryId, bookingSessionId)

        val insuranceGrp = findCachedView(R.id.insuranceSection) as InsuranceGroup
        insuranceGrp.populate(generationResult, itineraryId, bookingSessionId)

        val footnotes = findCachedView(R.id.footNotesSection) as FootNotes
        footnotes.populate(generationResult, itineraryId, bookingSessionId)

        val paymentBtn = findCachedView(R.id.bookButton) as PaymentProviderBookButton
        paymentBtn.bindTrips(generationResult, liveLinkTrips, this)

        updateTotalPrice()

        val reservationWarning = findCachedView(R.id.reservationWarning) as ReservationWarning
        reservationWarning.updateWarning(liveLinkTrips, this)

        // Calls smoothScrollTo with the scroll view's own top offset, not zero.
        val mainScrollView = findCachedView(R.id.mainScrollView) as ScrollView
        mainScrollView.smoothScrollTo(0, mainScrollView.top)

        focusPrimaryPassenger()

        val finalScroll = findCachedView(R.id.generalForm) as LinearLayout
        FormActionManager.initialize(finalScroll, generationResult)
    }

    /**
     * Posts the scroll on the scroll view, so it runs after the delay once pending layout from the
     * triggering change is done.
     */
    private fun scrollToTagDelayed(tag: String, delayMs: Long) {
        val self = this
        val sv = self.findCachedView(R.id.mainScrollView) as ScrollView
        sv.postDelayed({ scrollToTag(self, tag) }, delayMs)
    }

    /**
     * Converts the tagged view's drawing rectangle into scroll-view coordinates, so views nested
     * in sections scroll to their true position. An unknown tag does nothing.
     */
    private fun scrollToTag(self: NativeBookingActivity, tag: String) {
        val sv = self.findCachedView(R.id.mainScrollView) as ScrollView
        val view = sv.findViewWithTag<View?>(tag)
        if (view != null) {
            view.requestFocus()
            val t = Rect()
            view.getDrawingRect(t)
            sv.offsetDescendantRectToMyCoords(view, t)
            sv.smoothScrollTo(0, t.top)
        }
    }

    /**
     * Writes the payment type into the form's billing "paymentSelection" field so the submitted
     * form carries it. The lookups of "generalForm" and "billingSection" sit outside the try, so
     * the form must hold exactly one of each.
     */
    private fun setPaymentSelection(paymentType: String) {
        val generalForm = generationResult?.fields?.single { it.id == "generalForm" }
        val billingSection = generalForm?.fields?.single { it.id == "billingSection" }
        if (billingSection != null) {
            try {
                billingSection.fields?.single { it.id == "paymentSelection" }?.value = paymentType
            } catch (e: Exception) {
                // Forms without exactly one payment selection field are left unchanged
            }
        }
    }

    /**
     * Queues focus on the passenger name fields only when both stored name parts are non-empty,
     * posting the request 500 ms later on the passenger section.
     */
    private fun focusPrimaryPassenger() {
        val ps = PassengerInfoStore
        val firstName = ps.getPassengerInfo(this, "primaryPassengerSection.primaryPassengerFirstName")
        val lastName = ps.getPassengerInfo(this, "primaryPassengerSection.primaryPassengerLastName")
        if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
            val self = this
            val section = self.findCachedView(R.id.passengerSection) as PassengerSection
            section.postDelayed({ focusPassengerFields(self) }, 500)
        }
    }

    /**
     * Requests focus on the first name, then the last name, then the first name again, so focus
     * ends on the first name field. Missing tagged views are skipped.
     */
    private fun focusPassengerFields(self: NativeBookingActivity) {
        val section = self.findCachedView(R.id.passengerSection) as PassengerSection
        val firstFn = section.findViewWithTag<View?>("primaryPassengerSection.primaryPassengerFirstName")
        firstFn?.requestFocus()
        val lastFn = section.findViewWithTag<View?>("primaryPassengerSection.primaryPassengerLastName")
        lastFn?.requestFocus()
        val returnFn = section.findViewWithTag<View?>("primaryPassengerSection.primaryPassengerFirstName")
        returnFn?.requestFocus()
    }

    /**
     * Switches between the loading layout and the book button container, and passes the same state
     * to the book button; exactly one of the two is visible.
     */
    private fun setLoadingState(loading: Boolean) {
        (findCachedView(R.id.bookButton) as PaymentProviderBookButton).setLoadingStateBookButton(loading)
        if (loading) {
            (findCachedView(R.id.loadingLayout) as ConstraintLayout).visibility = View.VISIBLE
            (findCachedView(R.id.bookButtonContainer) as RelativeLayout).visibility = View.GONE
        } else {
            (findCachedView(R.id.loadingLayout) as ConstraintLayout).visibility = View.GONE
            (findCachedView(R.id.bookButtonContainer) as RelativeLayout).visibility = View.VISIBLE
        }
    }

    /**
     * The whole button container handles the click: it logs the card click and submits with the
     * metadata's provider, defaulting to Fiserv.
     */
    private fun bindBookButton() {
        (findCachedView(R.id.bookButtonContainer) as RelativeLayout).setOnClickListener { v: View ->
            logCreditCardClick()
            val provider = bookingMeta?.paymentProvider ?: PaymentProvider.Fiserv
            submitPayment(provider)
        }
    }

    /**
     * Creates the controller if needed, connects it with bookingListener and publishes it through
     * BookingStore; onCreate runs this before onStart forwards to the controller.
     */
    private fun initBookingController() {
        if (this.bookingController == null) {
            getBookingController()
        }
        this.bookingController?.connect(this, this.bookingListener)
        BookingStore.setController(this.bookingController)
    }

    /**
     * Hides the default action bar title and shows the booking title in the toolbar's own text
     * view.
     */
    private fun setupActionBarTitle() {
        getSupportActionBar()?.setDisplayShowTitleEnabled(false)
        (findCachedView(R.id.toolbarTitle) as TextView).setText(getString(R.string.booking_title))
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * Skipped while the activity is finishing. The positive button returns to search, and the
     * negative button only dismisses, leaving the screen as it is.
     */
    private fun showErrorDialog() {
        if (!isFinishing) {
            val msg = getString(R.string.tripsummary_overlay_error)
            alert(msg, getString(R.string.error_generic_title)) {
                positiveButton(android.R.string.yes) { navigateUp() }
                negativeButton(android.R.string.no) { }
            }.show()
        }
    }

    /**
     * Builds a main-activity intent for the search screen and navigates up to it from this
     * activity.
     */
    private fun navigateUp() {
        val intent = Intent.makeMainActivity(ComponentName(this, SearchActivityKt::class.java))
        navigateUpToFromChild(this, intent)
    }

    /**
     * Sets the credit-card type and form selection before validation, so the card check and the
     * later submission both see it. A failed local card check stops here, before email tracking or
     * the network call.
     */
    private fun submitPayment(paymentProvider: PaymentProvider) {
        paymentType = "CREDIT_CARD"
        DeviceUtils.hideKeyboard(this)
        setPaymentSelection("CREDIT_CARD")

        if (!validateCardFields(paymentProvider)) {
            return
        }

        sendEmailTracking()
        submitBookingForm()
    }

    /**
     * Sends the form's email to analytics when the first "generalForm" group has an "email" field
     * holding a String; other cases only log a warning.
     */
    private fun sendEmailTracking() {
        val email = this.generationResult?.fields?.firstOrNull { it.id == "generalForm" }?.getFieldModelById("email")
        if (email != null) {
            val emailString = email.value as? String
            if (emailString != null) {
                AnalyticsTracker.setUserEmail(emailString)
            } else {
                Logger.logWarning(className, "Email field value is not a String")
            }
        } else {
            Logger.logWarning(className, "Error could not find email field in booking form")
        }
    }

    /**
     * A failed card check scrolls to the billing section 200 ms later and blocks submission.
     */
    private fun validateCardFields(provider: PaymentProvider): Boolean {
        val bfLayout = findCachedView(R.id.generalForm) as LinearLayout
        if (!this.checkCreditCardFields(bfLayout, generationResult, provider)) {
            scrollToBillingSection()
            return false
        }
        return true
    }

    /**
     * Sets letter spacing 0.1 on the subtotal label each time and shows the total from
     * calculateTotalPrice in the active currency format.
     */
    private fun updateTotalPrice() {
        val subText = findCachedView(R.id.tripSubtotalLabel) as TextView
        subText.setLetterSpacing(0.1f)
        val totalText = findCachedView(R.id.totalPrice) as TextView
        totalText.setText(formatTotalPrice())
    }

    /**
     * Insurance enters the summary total only when the form has an insurance selection with a
     * non-null value and the region allows it. The section's own visibility follows the flag
     * alone. The summary and total are recomputed afterwards so they match the new flag.
     */
    private fun updateInsuranceVisibility(visible: Boolean) {
        var insurance: FieldModel? = null
        val form = generationResult
        if (form != null) {
            insurance = form.fields?.firstOrNull { it.id == "insuranceGroup" }?.fields?.firstOrNull { it.id == "travelInsuranceSelection" }
        }
        if (insurance?.value == null) {
            (findCachedView(R.id.quoteSummary) as QuoteSummary).updateAddTripInsurance(false)
        } else {
            (findCachedView(R.id.quoteSummary) as QuoteSummary).updateAddTripInsurance(visible)
        }

        (findCachedView(R.id.quoteSummary) as QuoteSummary).updateTotalPrice(this.quoteSummary, this.liveLinkTrips)
        updateTotalPrice()

        val insuranceView = findCachedView(R.id.insuranceSection) as InsuranceGroup
        insuranceView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Copies the card input into the form model first, even if the checks then fail. Within the
     * "generalForm" group it checks number, expiry and CVV in that order, shows the first error
     * found and returns false. Fields checked before that have their errors cleared. A form
     * without that group passes as long as the input view exists.
     */
    private fun checkCreditCardFields(root: ViewGroup, form: GenerationResultModel?, provider: PaymentProvider): Boolean {
        this.fillCardFields(root, form, provider)
        if (form == null) return false
        val context = root.getContext()
        val creditCardInputView = root.findViewById<CreditCardInputView?>(R.id.creditcard_input_view)
        if (creditCardInputView == null) {
            Log.e(this.className, "cant find creditCardInputView")
            return false
        }
        val range: Iterator<FieldModel> = form.fields.iterator()

        while (range.hasNext()) {
            val field = range.next()
            if (field.id == "generalForm") {
                val cardNumber = creditCardInputView.findViewById<CustomTextInputLayout>(R.id.creditcard_number)
                if (!creditCardInputView.isCardNumberValid) {
                    cardNumber.error = context.getString(R.string.nativebooking_cc_error_ccnumber)
                    return false
                } else {
                    cardNumber.isErrorEnabled = false
                    val expDate = creditCardInputView.findViewById<CustomTextInputLayout>(R.id.creditcard_exp_date)
                    if (!creditCardInputView.isExpiryValid) {
                        expDate.error = context.getString(R.string.nativebooking_cc_error_date)
                        return false
                    } else {
                        expDate.isErrorEnabled = false
                        val cvv = creditCardInputView.findViewById<CustomTextInputLayout>(R.id.creditcard_cvv)
                        if (!creditCardInputView.isCvvValid) {
                            cvv.error = context.getString(R.string.nativebooking_cc_error_cvv)
                            return false
                        } else {
                            cvv.isErrorEnabled = false
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Walks nested validation fields and acts only on leaves. A valid leaf clears the error its
     * view type uses; an invalid leaf shows its message there and clears fieldsValid. Text inputs
     * use their own error, spinners, checkboxes and radio groups use a "<id>_error_field" label,
     * and card fields share one section error label.
     */
    private fun applyFieldValidation(container: ViewGroup, field: ValidationFieldModel) {
        if (field.fields != null && field.fields.size > 0) {
            for (innerField in field.fields) {
                this.applyFieldValidation(container, innerField)
            }
        } else {
            if (!field.isValid) {
                "Checking (false): ${field.id}"
                this.fieldsValid = false
            }

            if (field.isValid) {
                val view = container.findViewWithTag<View?>(field.id)
                if (view is TextInputLayout) {
                    view.isErrorEnabled = false
                } else if (view !is AppCompatCheckBox && view !is RadioGroup) {
                    if (view is Spinner) {
                        val spinnerError = container.findViewWithTag<TextView?>("${field.id}_error_field")
                        spinnerError?.visibility = View.GONE
                    } else if ((field.id == null || !field.id.startsWith("creditCardSection")) &&
                        (field.id == null || !field.id.startsWith("encryptedCardSection"))
                    ) {
                        if (view == null) {
                            "Unhandled Valid Field (view == null): ${field.id}"
                        } else {
                            "Unhandled Valid Field: ${field.id} of Type: ${view.javaClass.name}"
                            if (view.getTag() == null) {
                                Log.e(this.className, "view.getTag() == null")
                            }
                        }
                    }
                } else {
                    // Reached for RadioGroup and AppCompatCheckBox views; the container must hold a matching
                    // "_error_field" label, or this lookup fails.
                    val plainError = container.findViewWithTag<TextView>("${field.id}_error_field")
                    plainError.visibility = View.GONE
                }
            } else {
                val invalidView: View? = container.findViewWithTag(field.id)
                if (invalidView is TextInputLayout) {
                    invalidView.error = field.errorMessage
                } else if (invalidView !is AppCompatCheckBox && invalidView !is RadioGroup) {
                    if (invalidView is Spinner) {
                        val invalidSpinnerError = container.findViewWithTag<TextView?>("${field.id}_error_field")
                        invalidSpinnerError?.setText(field.errorMessage)
                        invalidSpinnerError?.visibility = View.VISIBLE
                    } else if (field.id != null && field.id.startsWith("creditCardSection")) {
                        // Any invalid creditCardSection field writes into the one shared section
                        // label, so with several invalid card fields the last one's message
                        // remains.
                        val creditCardError = container.findViewWithTag<TextView>("creditCardSection_error_field")
                        creditCardError.setText(field.errorMessage)
                        creditCardError.visibility = View.VISIBLE
                    } else if (field.id == null || !field.id.startsWith("encryptedCardSection")) {
                        if (invalidView == null) {
                            Log.e(this.className, "Unhandled Invalid Field (view == null): ${field.id}")
                        } else {
                            Log.e(this.className, "Unhandled Invalid Field: ${field.id} of Type: ${invalidView.javaClass.name}")
                            if (invalidView.getTag() == null) {
                                Log.e(this.className, "view.getTag() == null")
                            }
                        }
                    } else {
                        // Same shared-label rule for encryptedCardSection fields, the ids used
                        // with the encrypting provider.
                        val encryptedCardError = container.findViewWithTag<TextView>("encryptedCardSection_error_field")
                        encryptedCardError.setText(field.errorMessage)
                        encryptedCardError.visibility = View.VISIBLE
                    }
                } else {
                    val invalidPlainError = container.findViewWithTag<TextView>("${field.id}_error_field")
                    invalidPlainError.setText(field.errorMessage)
                    invalidPlainError.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Shows the loading state and builds the validation request in the background from the
     * serialized form, trip ids and cache tokens. It calls the validation API synchronously and
     * applies the results on the UI thread; only a passing result opens the payment screen.
     */
    private fun submitBookingForm() {
        setLoadingState(true)

        doAsync {
            val activity = this@NativeBookingActivity
            val submission = generationResult?.getJSONCompleteObject()
            // Returns from the background task without posting to the UI thread, so nothing after
            // this point runs for a form that cannot be serialized.
            if (submission == null) {
                Logger.logError(className, "formSubmission is null")
                return@doAsync
            }

            val linkTokens = JSONArray()
            for (trip in liveLinkTrips) {
                for (entry in trip.result.link?.query?.entries ?: continue) {
                    if (entry.key == "extSearchLcTokens") {
                        linkTokens.put(entry.value)
                    }
                }
            }

            val bookingRequest = JSONObject()
            val tripIdsArray = JSONArray()
            tripIds.forEach { itm: String -> tripIdsArray.put(itm) }
            bookingRequest.put("itinerary_id", itineraryId)
            bookingRequest.put("booking_session_id", bookingSessionId)
            bookingRequest.put("trip_ids", tripIdsArray)
            bookingRequest.put("cacheTokens", linkTokens)
            bookingRequest.put("passengers", passengers)

            // Accessibility is included only for a positive wheelchair count; zero omits the key.
            if (wheelchairs > 0) {
                val access = JSONObject()
                access.put("wheelchairs", wheelchairs)
                bookingRequest.put("accessibility", access)
            }

            bookingRequest.put("locale", DeviceUtils.getLanguageTag(activity))
            bookingRequest.put("form_submission", submission)
            bookingRequest.put("supported_payments", PaymentProviderBookButton.buildPaymentMethods(activity))

            // Form version goes under "metadata" only when the loaded metadata has one.
            val formVersion = bookingMeta?.formVersion
            if (formVersion != null) {
                val meta = JSONObject()
                meta.put("form_version", formVersion)
                bookingRequest.put("metadata", meta)
            }

            val service = BuildInfo.getDalratroApplication(activity)?.clientAPIManager
            val validationResult = service?.validateBookingForm(bookingRequest.toString())
            uiThread {
                setLoadingState(false)
                // Validation results come in the result body; an error dialog shows when it has none.
                val results = validationResult?.result
                if (results == null) {
                    showErrorDialog()
                } else {
                    val valid = applyValidationResults(findCachedView(R.id.generalForm) as LinearLayout, results)
                    handleValidationResult(results, valid)
                    if (validationPassed) {
                        openPaymentScreen()
                    }
                }
            }
        }
    }

    /**
     * Starts from fieldsValid true and lets each invalid leaf clear it. It returns whether every
     * leaf passed, or false with a log when there is no result.
     */
    private fun applyValidationResults(container: ViewGroup, result: ValidationResultModel?): Boolean {
        if (result == null) {
            Log.e(this.className, "Error in the validation results")
            return false
        }
        this.fieldsValid = true
        result.fields.forEach { this.applyFieldValidation(container, it) }
        return this.fieldsValid
    }

    /**
     * Passes the serialized form, counts, ids, trips and payment type to the payment screen. A
     * travel insurance choice is forwarded only when the billing country and active currency
     * support insurance.
     */
    private fun openPaymentScreen() {
        val submission = this.generationResult?.getJSONCompleteObject().toString()
        val intent = Intent(this, PaymentProcessingActivity::class.java)
        intent.putExtra("formSubmission", submission)
        intent.putExtra("passengers", this.passengers)
        intent.putExtra("wheelchairs", this.wheelchairs)
        intent.putExtra("trip_ids", this.tripIds)
        intent.putExtra("liveLinkTrips", this.liveLinkTrips)
        intent.putExtra("payment_type", this.paymentType)
        intent.putExtra("itinerary_id", this.itineraryId)
        intent.putExtra("booking_session_id", this.bookingSessionId)

        // The billing country must be set: it is cast to String below, and the single lookups
        // require exactly one "generalForm" and "billingSection".
        val country = this.generationResult?.fields
            ?.single { it.id == "generalForm" }
            ?.fields?.single { it.id == "billingSection" }
            ?.getFieldModelById("country")
            ?.value

        if (this.isTripInsuranceSupported(country as String, CurrencyManager.activeCurrency)) {
            val insuranceField = this.generationResult?.fields
                ?.firstOrNull { it.id == "insuranceGroup" }
                ?.fields?.firstOrNull { it.id == "travelInsuranceSelection" }

            if (insuranceField != null) {
                val value = insuranceField.value
                if (value != null) {
                    intent.putExtra("travel_insurance_selection", value.toString())
                }
            }
        }

        val formVersion = this.bookingMeta?.formVersion
        if (formVersion != null) {
            intent.putExtra("form_version", formVersion)
        }

        // Results from the payment screen come back through onActivityResult, where the result
        // code picks the handler.
        startActivityForResult(intent, 1024)
    }

    /**
     * Returns the one controller for this activity, creating it on first call.
     */
    fun getBookingController(): AuthController? {
        if (this.bookingController == null) {
            this.bookingController = AuthController(this)
        }
        return this.bookingController
    }

    /**
     * Scrolls to the view tagged "billingSection" after 200 ms; used for card errors from local
     * and server validation.
     */
    fun scrollToBillingSection() {
        this.scrollToTagDelayed("billingSection", 200)
    }

    /**
     * Resets alpha to 1 because hideOverlay fades it to 0; without this, a second showOverlay
     * would make an invisible overlay visible.
     */
    fun showOverlay() {
        val overlay = this.findCachedView(R.id.main_progress_overlay) as ConstraintLayout
        overlay.alpha = 1.0f
        overlay.visibility = View.VISIBLE
    }

    /**
     * Fades the overlay out over 500 ms after a 100 ms delay, then sets it to GONE when the
     * animation ends so it leaves the layout.
     */
    fun hideOverlay() {
        (this.findCachedView(R.id.main_progress_overlay) as ConstraintLayout).animate()
            .alpha(0.0f).setStartDelay(100L).setDuration(500L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    (findCachedView(R.id.main_progress_overlay) as ConstraintLayout).visibility = View.GONE
                }
            })
    }

    /**
     * Installs the toolbar as the action bar, sets the title and back icon, and maps navigation
     * clicks to onBackPressed.
     */
    fun setupToolbar() {
        this.setSupportActionBar(getToolbar())
        this.setupActionBarTitle()
        getToolbar().setNavigationIcon(R.drawable.w_ic_back_button)
        getToolbar().setNavigationContentDescription("back")
        getToolbar().setNavigationOnClickListener { v: View -> onBackClick(v) }
    }

    fun initViews() {}

    /**
     * Shows trip info for one trip only after fetchTripInfo stored a response; before that the
     * call does nothing.
     */
    fun showTripinfo(tripID: String) {
        val model = this.tripinfoResponse
        if (model != null) {
            val tripinfoView = this.findCachedView(R.id.tripinfoRoot) as TripinfoView
            tripinfoView.showTripinfo(tripID, model)
        }
    }

    /**
     * Runs on the main thread, only between onStart and onStop while the activity is registered.
     * "update_action" reruns form actions. An insurance selection updates the summary and total,
     * then logs analytics. Country or state changes recompute whether insurance is offered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActionEvent(event: ActionEvent) {
        "Eventbus event: ${event.action}"
        if (event.action == "update_action") {
            val container = this.findCachedView(R.id.generalForm) as LinearLayout
            val parent: ViewGroup = container
            FormActionManager.update(parent, this.generationResult)
        } else if (event.action == "update_multiple_choice_input_field" && event.fieldId != null && event.fieldValue != null &&
            event.fieldId == "travelInsuranceSelection"
        ) {
            (findCachedView(R.id.quoteSummary) as QuoteSummary).updateAddTripInsurance(event.fieldValue == "Purchase")
            (findCachedView(R.id.quoteSummary) as QuoteSummary).updateTotalPrice(this.quoteSummary, this.liveLinkTrips)
            this.updateTotalPrice()
            this.trackInsuranceChoice(event.fieldId, event.fieldValue)
        } else if (event.action == "country_changed" && event.fieldId != null && event.fieldValue != null) {
            val countryCode = event.fieldValue
            val currentCurrency = CurrencyManager.activeCurrency
            val visible = isTripInsuranceSupported(countryCode, currentCurrency)
            this.updateInsuranceVisibility(visible)
            if (BuildInfo.isBetaBuild()) {
                "Billing Country: ${event.fieldValue}"
                "Active Currency: ${CurrencyManager.activeCurrency}"
                "Is this combination supported by trip insurance? $visible"
            }
        } else if (event.action == "state_changed" && event.fieldId != null && event.fieldValue != null) {
            // The value is "state,country". For example, "PR,US" gives state "PR" and country "US"
            // and hides insurance; a value without a comma uses the same text for both.
            val regionPair = event.fieldValue.split(",")
            val state = regionPair.first()
            val country = regionPair.last()
            val currentCurrency = CurrencyManager.activeCurrency
            val visibility = isStateInsuranceSupported(country, state, currentCurrency)
            this.updateInsuranceVisibility(visibility)
            if (BuildInfo.isBetaBuild()) {
                "Billing Country: $country"
                "Billing Region: $state"
                "Active Currency: ${CurrencyManager.activeCurrency}"
                "Is this combination supported by trip insurance? $visibility"
            }
        } else {
            "No action mapped for event: ${event.action} ${event.fieldId ?: "no fieldId"} ${event.fieldValue ?: "no fieldValue"}"
        }
    }

    /**
     * Forwards every result to the booking controller first. A scan is then picked by request code
     * 9000, and the other handlers by result codes 1100, 3102 and 9999.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.bookingController?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9000) {
            this.handleScanResult(data)
        } else if (resultCode == 1100) {
            this.handleValidationIntent(data)
        } else if (resultCode == 3102) {
            this.handleTripIntent(data)
        } else if (resultCode == 9999) {
            this.navigateUp()
        }
    }

    /**
     * Intent extras must be read before the trip ids are built. The ids must exist before
     * enter-booking tracking and before loadFormAsync, whose form request sends them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_booking)
        readIntentExtras()
        setupToolbar()
        initViews()
        initBookingController()
        bindBookButton()

        ActivityObserver(this)
        AuthUtils.setUp(null, this)
        AnalyticsTracker.trackScreenView("Native Booking Screen")

        val trips = buildTripIds()
        tripIds = trips
        BookingSessionTracker.trackEnterBooking(tripIds, DeviceUtils.getLanguageTag(this), itineraryId, bookingSessionId)
        ScreenRegistry.register(this)
        loadFormAsync()
    }

    /**
     * Records leaving the booking flow with the itinerary and session ids.
     */
    override fun onDestroy() {
        super.onDestroy()
        BookingSessionTracker.trackExitBooking(this, itineraryId, bookingSessionId)
    }

    /**
     * Flushes queued booking session events whenever the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        BookingSessionTracker.flushEvents(this)
    }

    /**
     * Registers for event-bus actions only while started, matching the unregister in onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        bookingController?.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        bookingController?.onStop()
    }

    /**
     * Copies the card input view into the "generalForm" group's card fields, choosing field ids by
     * provider. Ayden values are encrypted with the key manager's public key before storing, while
     * the card type is stored as entered. Fiserv values are copied unchanged. A null model or
     * missing input view writes nothing.
     */
    fun fillCardFields(bookingFormView: ViewGroup, model: GenerationResultModel?, paymentProvider: PaymentProvider) {
        if (model == null) return
        val creditCardInputView = bookingFormView.findViewById<CreditCardInputView?>(R.id.creditcard_input_view)
        for (field in model.fields) {
            if (field.id == "generalForm") {
                val cardNumberField: FieldModel?
                val expiryMonthField: FieldModel?
                val expiryYearField: FieldModel?
                val cardTypeField: FieldModel?
                val securityCodeField: FieldModel?
                when (paymentProvider) {
                    PaymentProvider.Ayden -> {
                        cardNumberField = field.getFieldModelById("encryptedCardNumber")
                        expiryMonthField = field.getFieldModelById("encryptedExpiryMonth")
                        expiryYearField = field.getFieldModelById("encryptedExpiryYear")
                        cardTypeField = field.getFieldModelById("cardType")
                        securityCodeField = field.getFieldModelById("encryptedSecurityCode")
                    }
                    PaymentProvider.Fiserv -> {
                        cardNumberField = field.getFieldModelById("cardNumber")
                        expiryMonthField = field.getFieldModelById("expiryMonth")
                        expiryYearField = field.getFieldModelById("expiryYear")
                        cardTypeField = field.getFieldModelById("cardType")
                        securityCodeField = field.getFieldModelById("cvv")
                    }
                }
                if (creditCardInputView != null) {
                    if (paymentProvider == PaymentProvider.Ayden) {
                        val creditCardNumber = creditCardInputView.creditCardNumber
                        val creditCardExpDateMonth = creditCardInputView.creditCardExpDateMonth
                        val creditCardExpDateYear = creditCardInputView.creditCardExpDateYear
                        val creditCardCvv = creditCardInputView.creditCardCvv
                        val creditCardType = creditCardInputView.creditCardType
                        var unencryptedCard: com.adyen.checkout.cse.UnencryptedCard? = null
                        try {
                            unencryptedCard = com.adyen.checkout.cse.UnencryptedCard.Builder().setNumber(creditCardNumber).setExpiryMonth(creditCardExpDateMonth)
                                .setExpiryYear(creditCardExpDateYear).setCvc(creditCardCvv).build()
                        } catch (e: RuntimeException) {
                            // Card data the encrypter rejects leaves the fields untouched
                        }
                        val key = KeyManager.getInstance().getPublicKey()

                        // A card that could not be built skips to the next form field, leaving the
                        // earlier values in place.
                        if (unencryptedCard == null) continue
                        val encryptedCard = com.adyen.checkout.cse.CardEncrypter.encryptFields(unencryptedCard, key)
                        cardNumberField?.value = encryptedCard.encryptedCardNumber
                        expiryMonthField?.value = encryptedCard.encryptedExpiryMonth
                        expiryYearField?.value = encryptedCard.encryptedExpiryYear
                        securityCodeField?.value = encryptedCard.encryptedSecurityCode

                        cardTypeField?.value = creditCardType
                        continue
                    }
                    if (paymentProvider == PaymentProvider.Fiserv) {
                        // The Fiserv form must contain all five card fields, or these assignments
                        // throw.
                        cardNumberField!!.value = creditCardInputView.creditCardNumber
                        expiryMonthField!!.value = creditCardInputView.creditCardExpDateMonth
                        expiryYearField!!.value = creditCardInputView.creditCardExpDateYear
                        cardTypeField!!.value = creditCardInputView.creditCardType
                        securityCodeField!!.value = creditCardInputView.creditCardCvv
                    }
                }
            }
        }
    }

    // Names under which the extracted helpers of this screen (ApplyValidationCallback,
    // ValidateBookingCallback, LoadLiveLinkTrips, RefreshQuoteSummary, DialogDismissListener)
    // reach the steps above.
    internal fun applyLoadingState(isLoading: Boolean) = setLoadingState(isLoading)
    internal fun showLoadError() = showErrorDialog()
    internal fun applyValidation(container: ViewGroup, result: ValidationResultModel?) = applyValidationResults(container, result)
    internal fun handleValidation(result: ValidationResultModel, passed: Boolean) = handleValidationResult(result, passed)
    /**
     * Reflects only the last completed server validation, not the current field contents.
     */
    internal fun isFormValid() = validationPassed
    internal fun openPaymentProcessing() = openPaymentScreen()
    internal fun bindSectionViews() = bindSections()
    /**
     * Passing true keeps the current form and metadata and refreshes only the quote summary.
     */
    internal fun loadFormWithFlag(newForm: Boolean) = loadBookingForm(newForm)
    internal fun refreshPriceSummary() = updateTotalPrice()
    internal fun navigateUpFrom() = navigateUp()
    internal val tripinfo: TripinfoResponseModel?
        get() = tripinfoResponse


    /**
     * Maps view ids to views for the activity's lifetime; the layout is set once in onCreate, so
     * cached views stay valid.
     */
    private var viewCache: MutableMap<Int?, View?> = LinkedHashMap()

    /**
     * Returns the cached view or looks it up and stores it. A missing id returns null and is
     * looked up again on the next call, since nulls are never cached.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
