/*
 * Shows the order-complete screen after a booking and records each booked trip locally. onCreate
 * sets up the window, reads the intent extras into the lateinit fields, and builds the layout with
 * a carrier notice and a survey fragment. It then gets BookingViewModel and, on first creation
 * only, processes the orders. Each order yields a trip id and joined confirmation numbers.
 * saveBooking resolves a ticket-delivery code for it, saves the trip, inserts a TripRecord and
 * schedules reminders. The Done button, Back and the survey's Done event all lead to My Trips by
 * way of the search screen.
 */
package com.dalratro.dalratro.booking_native.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.analytics.AnalyticsManager
import app.analytics.FeedbackEvent
import app.base.BaseDrawerActivity
import booking.BookingViewModel
import booking.TripRecord
import app.cache.BookingEventTracker
import app.cache.CarrierCache
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.BookingConfirmationResponseModel
import com.dalratro.dalratro.model.booking.GenerationResultModel
import com.dalratro.dalratro.model.booking.OrderModel
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.json.JSONException
import org.json.JSONObject
import survey.SurveyFragment
import analytics.FacebookEventLogger
import app.trips.BookingScripts
import app.trips.TripReminderNotifier
import app.util2.AppLogger
import app.util2.TextFormatter
import app.epoxy.models.ViewIds

class OrderCompleteActivity : BaseDrawerActivity()
{
    /**
     * Tag passed to every AppLogger call in this class.
     */
    private val simpleClassName = OrderCompleteActivity::class.java.simpleName

    /**
     * Read from the "passengers" extra, defaulting to 0.
     */
    private var passengerCount = 0

    /**
     * Null when the intent carries no confirmation response; processOrders chooses its path on
     * this.
     */
    private var _confirmationResponse: BookingConfirmationResponseModel? = null

    /**
     * Live-link responses, matched to a trip id by result.op.id in both saveBooking and
     * setupContent.
     */
    private lateinit var liveLinkTrips: ArrayList<LinkResponseModel>

    /**
     * Trip ids that drive the carrier notice, and also the list saved when there is no
     * confirmation response.
     */
    private lateinit var trip_ids: ArrayList<String>

    private lateinit var bookingViewModel: BookingViewModel

    /**
     * Kept as a JSONObject and turned back into a string by getTicketDelivery on every lookup.
     */
    private lateinit var formSubmission: JSONObject

    /**
     * Empty string when the extra is missing; it is attached to every survey analytics event.
     */
    private lateinit var bookingSessionId: String

    // Our impls
    // =============================================================================================

    /**
     * On back/done press, go to the My Trips Tab.
     */
    private fun onDonePressed()
    {
        navigateToMyTrips()
    }

    /**
     * Grab necessary data from Extras.
     */
    private fun readIntentExtras()
    {
        val intent = intent
        passengerCount = intent.getIntExtra("passengers", 0)

        bookingSessionId = intent.getStringExtra("bookingSessionId") ?: ""

        intent.getIntExtra("wheelchairs", 0)

        // The cast is to a nullable type, so a missing extra leaves the field null rather than
        // failing.
        _confirmationResponse =
            intent.getSerializableExtra("confirmationResponse") as BookingConfirmationResponseModel?

        trip_ids = intent.extras?.get("trip_ids") as ArrayList<String>
        liveLinkTrips =
            intent.getSerializableExtra("liveLinkTrips") as ArrayList<LinkResponseModel>
        formSubmission = JSONObject(intent.getStringExtra("formSubmission"))
    }

    /**
     * Extract ticketDelivery from a given entity in formSubmission
     *
     * @param tripId entity name
     */
    private fun getTicketDelivery(tripId: String): String
    {
        // Parses the whole form submission on each call; the field id is the trip id plus
        // ".ticketDelivery", so trip "abc" looks up "abc.ticketDelivery" under root field "abc".
        val generationInfo = Gson().fromJson(
            formSubmission.toString(),
            GenerationResultModel::class.java
        )

        val ticketDeliveryModel = generationInfo
            ?.getRootFieldById(tripId)
            ?.getFieldModelById("$tripId.ticketDelivery")

        // Returns "" if the root field or the field is missing, or if its value is not a String;
        // saveBooking treats "" as no choice made.
        return ticketDeliveryModel?.value as? String ?: ""
    }

    /**
     * Logs to Facebook analytics that a purchase of X amount had occurred.
     */
    private fun trackTripPrices()
    {
        for (trip in liveLinkTrips)
        {
            // Currency falls back to "USD" when the carrier is not cached or has no preferred
            // currency; one purchase event is logged per live-link trip.
            val currency =
                CarrierCache.getCarrier(trip.result.op.data.carrier)?.preferred_currency ?: "USD"
            val price = trip.result.op.data.getMultiTripPriceWithFeesAndTaxes(currency)
            FacebookEventLogger.trackPurchase(this, price.toDouble(), currency)
        }
    }

    /**
     * Saves a booking order to a trip entity in BookingViewModel.
     *
     * Also triggers some reminders.
     *
     * @param tripId - ID of given entity
     * @param confirmationNumbers - Confirmation # given when booked.
     */
    private fun saveBooking(tripId: String, confirmationNumbers: String)
    {
        // Raw text of the whole confirmation response, stored with every trip record; empty when
        // none was passed.
        val rawFormSubmission = _confirmationResponse?.raw ?: ""
        var rawLiveLinkResponse = ""

        var ticketDelivery = -1
        var ticketDeliveryString = ""

        var f = getTicketDelivery(tripId)
        ticketDeliveryString = f

        if (f.isNotEmpty())
        {
            // Maps the form choice to a delivery code, e.g. "pickup" gives 3, which skips the
            // carrier fallback below; any other text stays -1, meaning unresolved.
            ticketDelivery = when (ticketDeliveryString)
            {
                "printathome" -> 1
                "pickup" -> 3
                else -> -1
            }
        }

        var liveLinkTrip: LinkResponseModel? = null
        try
        {
            // single throws NoSuchElementException when no trip matches, handled below; more than
            // one match throws IllegalArgumentException, which this catch does not handle.
            liveLinkTrip = liveLinkTrips.single { it.result.op.id == tripId }
            rawLiveLinkResponse = liveLinkTrip.raw
        } catch (ex: NoSuchElementException)
        {
            // After logging, liveLinkTrip stays null, so nothing is saved or scheduled for this
            // trip id.
            AppLogger.logError(simpleClassName, "Error: Could not find Trip ID (in liveLinkTrips): $tripId")
            AppLogger.logError(simpleClassName, "Order confirmation number: $confirmationNumbers")
            AppLogger.logError(simpleClassName, "Found the following Trip IDs in the livelink array:")

            for (_liveLinkTrip in liveLinkTrips)
            {
                AppLogger.logError(simpleClassName, "Trip: ${_liveLinkTrip.result.op.id}")
            }
        }

        if (liveLinkTrip != null)
        {
            val liveLinkMultiTripModel = liveLinkTrip.result.op.data

            // Fall back to the carrier's ticket delivery options
            if (ticketDelivery == -1)
            {
                val carrier = CarrierCache.getCarrier(liveLinkMultiTripModel.carrier)
                // Preference order is print (1), then willCall (3), then ticketNumber (2), else 0;
                // e.g. print false and willCall true gives 3 even if ticketNumber is also true; an
                // unknown carrier or missing options gives 0.
                ticketDelivery = if (carrier?.ticketDelivery != null)
                {
                    if (carrier.ticketDelivery.print)
                        1
                    else if (carrier.ticketDelivery.willCall)
                        3
                    else if (carrier.ticketDelivery.ticketNumber)
                        2
                    else
                        0
                } else
                {
                    0
                }
            }

            // Purchase time in seconds since the epoch, shared by saveTrip and the TripRecord so
            // both carry the same timestamp.
            val myDateUPC = System.currentTimeMillis() / 1000L

            // The returned row id is what both reminders below are scheduled against.
            val tripRowId = BookingScripts.saveTrip(this, liveLinkMultiTripModel.trip_id, confirmationNumbers, ticketDelivery, myDateUPC)

            val tripRecord = TripRecord(
                id = 0L,
                confirmationNumber = confirmationNumbers.trim { it <= ' ' },
                purchaseDate = myDateUPC,
                ticketDelivery = ticketDelivery,
                startDatetime = liveLinkMultiTripModel.depart_datetime_utc,
                startTimezoneOffset = liveLinkMultiTripModel.depart_timezone_offset,
                startCityName = liveLinkMultiTripModel.depart_cityname,
                endCityName = liveLinkMultiTripModel.arrive_cityname,
                tripId = liveLinkMultiTripModel.trip_id,
                rawLivelinkResponse = rawLiveLinkResponse,
                rawFormSubmission = rawFormSubmission
            )

            bookingViewModel.insertTripRecord(tripRecord)

            try
            {
                val json = JSONObject()
                json.put("confirmation_numbers", confirmationNumbers.trim { it <= ' ' })
                json.put("trip_id", liveLinkMultiTripModel.trip_id)
                json.put("trip_price", liveLinkMultiTripModel.getMultiTripPrice("USD"))
                json.put("seats", passengerCount)

            } catch (ex: JSONException)
            {
                AppLogger.logException(simpleClassName, "Exception", ex)
            }

            // Every saved trip gets a trip reminder; only delivery code 1 (print) also gets a
            // print reminder.
            TripReminderNotifier(this).scheduleTripReminder(liveLinkMultiTripModel, tripRowId)

            if (ticketDelivery == 1)
            {
                TripReminderNotifier(this).schedulePrintReminder(liveLinkMultiTripModel, tripRowId)
            }
        }
    }

    /**
     * Setup button handlers.
     */
    private fun setupDoneButton()
    {
        findViewById<TextView>(ViewIds.doneButton).setOnClickListener { onDonePressed() }
    }

    private fun setupContent()
    {
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_order_complete)


        /* Grab trip carrier names so we can add a disclosure to the complete page when bookings are made
         * using deeplinks.
         */
        val carriersSet = arrayListOf<String>()

        // Collects distinct carrier names in trip-id order, so two trips on the same carrier yield
        // a single name.
        for (tripId in trip_ids)
        {
            val liveLinkTrip = liveLinkTrips.single { it.result.op.id == tripId }
            val carrierName = CarrierCache.getCarrierName(liveLinkTrip.result.op.data.carrier)

            if (!carriersSet.contains(carrierName))
            {
                carriersSet.add(carrierName)
            }

        }

        val singleTextRes = getString(R.string.nativebooking_deeplink_notice_singular)
        val pluralTextRes = getString(R.string.nativebooking_deeplink_notice_plural)

        // Fewer than two names uses the singular text with the first name; two or more, e.g.
        // carriers A and B, uses the plural text with the names joined by
        // TextFormatter.joinWithAnd.
        val text = if (carriersSet.size < 2)
        {
            String.format(singleTextRes, carriersSet[0])
        } else
        {
            String.format(pluralTextRes, TextFormatter.joinWithAnd(this, carriersSet))
        }

        findViewById<TextView>(ViewIds.deeplinkNotice).text = text

        // Runs on every onCreate, including after recreation, whereas processOrders runs only when
        // there is no saved state.
        trackTripPrices()

        // Reuses the fragment the FragmentManager restored into the container after recreation,
        // otherwise creates one; the listener below is attached in both cases.
        val feedbackFragment = supportFragmentManager.findFragmentById(R.id.order_complete_activity_linear_layout) as? SurveyFragment
            ?: SurveyFragment.newInstance()

        // executePendingTransactions applies the removal at once instead of on a later pass of the
        // main loop.
        val executeFragmentRemoval = {
            val ft = supportFragmentManager.beginTransaction()
            ft.remove(feedbackFragment)
            ft.commit()
            supportFragmentManager.executePendingTransactions()
        }

        feedbackFragment.setEventListener {
            when (it)
            {
                is SurveyFragment.Event.Trustpilot ->
                {
                    AnalyticsManager.trackEvent(FeedbackEvent.NPSViewTrustPilot(it.score, bookingSessionId))
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        // Opens the review page through an ACTION_VIEW intent, then removes the
                        // survey from the screen.
                        this.data = Uri.parse("https://www.trustpilot.com/evaluate/www.travel-app.example")
                    })
                    executeFragmentRemoval()
                }
                is SurveyFragment.Event.Done ->
                {
                    // Removes the survey before leaving for My Trips.
                    executeFragmentRemoval()
                    navigateToMyTrips()
                }
                is SurveyFragment.Event.Score ->
                {
                    // Score and Feedback events are only logged; the survey stays on screen.
                    AnalyticsManager.trackEvent(FeedbackEvent.NPSSubmittedScore(it.score, bookingSessionId))
                }
                is SurveyFragment.Event.Feedback ->
                {
                    AnalyticsManager.trackEvent(FeedbackEvent.NPSSubmittedFeedback(it.score, bookingSessionId, it.feedback))
                }
                is SurveyFragment.Event.Dismiss ->
                {
                    executeFragmentRemoval()
                }
            }

        }


        val ft = supportFragmentManager.beginTransaction()

        // A restored fragment is already added, so it is added only on first creation.
        if (!feedbackFragment.isAdded) ft.add(R.id.order_complete_activity_linear_layout, feedbackFragment).commit()

    }

    /** Configure our window state just before anything else. */
    private fun setupWindow()
    {
        // requestWindowFeature must come before content is set, which is why onCreate calls this
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun navigateToMyTrips()
    {
        // First navigates up to the search activity, built as a main-activity intent, so My Trips
        // opens on top of it.
        navigateUpToFromChild(this, Intent.makeMainActivity(ComponentName(this, SearchActivityKt::class.java)))

        // Then go to MyTrips
        val myTrips = Intent(this, MyTripsActivity::class.java)
        // Marks this launch with booking_completed = true.
        myTrips.putExtra("booking_completed", true)
        startActivity(myTrips)
    }

    /** Process a given order: joins its confirmation numbers and saves the booking */
    private fun processOrder(order: OrderModel)
    {
        val tripId = order.tripId

        val confirmationNumbers = ArrayList<String>()

        // One confirmation number per traveler, joined with commas, e.g. ["A1", "B2"] becomes
        // "A1,B2".
        for (traveler in order.travelers)
        {
            confirmationNumbers.add(traveler.confirmationNumber)
        }

        // Join arraylist as String
        saveBooking(tripId, TextUtils.join(",", confirmationNumbers))
    }

    /** Initiate processing of all bookings */
    private fun processOrders()
    {
        // Without a confirmation response, each trip id is saved with an empty confirmation
        // number.
        if (_confirmationResponse == null)
        {
            for (tripId in trip_ids)
            {
                saveBooking(tripId, "")
            }
            return
        }

        val result = _confirmationResponse!!.result
        val orders = result.orders

        for (order in orders)
        {
            processOrder(order)
        }
    }

    // Lifecycle impls
    // =============================================================================================

    override fun onBackPressed()
    {
        // Back behaves exactly like the Done button.
        onDonePressed()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        setupWindow()
        super.onCreate(savedInstanceState)
        readIntentExtras()
        setupContent()
        setupDoneButton()
        // processOrders writes through this view model, so it must be obtained before the call
        // below.
        bookingViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)
        // Gated on first creation so a configuration change does not save trips or schedule
        // reminders a second time.
        if (savedInstanceState == null) processOrders()
    }

    override fun onPause()
    {
        super.onPause()

        // Pending booking events are flushed each time the screen pauses.
        BookingEventTracker.flushEvents(this)
    }
}
