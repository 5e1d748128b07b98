/*
 * Runs a live price and availability check for a selected trip. startConfirm records the trip,
 * shows the modal in the Confirming state, then on a background task collects the trip IDs,
 * requests one link per ID, attaches each leg's reviews to its response, and waits until at least
 * timeoutMillis have passed. Back on the UI thread it drops the result if that run was cancelled.
 * Otherwise it works out a TripState from errors, unavailability and a price comparison, stores
 * the responses, and hands them to the listener and the view. onConfirm needs an earlier
 * startConfirm, and cancel interrupts the pending task and flags the current run.
 */
package app.livelink

import android.app.Activity
import app.analytics.EventTracker
import app.cache.CurrencyManager
import app.listeners.LivelinkListener
import app.garvodex.TripLinkHelper
import app.util2.BuildInfo
import app.util2.ContextUtils
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.quaridex.view.LivelinkModalView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class LivelinkPresenter(
    private val listener: LivelinkListener,
    private val livelinkView: LivelinkModalView
) : LivelinkContract {

    private val TAG = LivelinkPresenter::class.java.simpleName

    /**
     * Starts as NotSet and becomes Confirming while a check runs. The UI thread then replaces it
     * with the computed result, and onConfirm resets it to NotSet after reporting it.
     */
    private var state = TripState.NotSet

    /**
     * This is the minimum time the Confirming state stays on screen; the background task sleeps
     * off whatever is left of it after the requests.
     */
    private val timeoutMillis = 3000 //milliseconds

    /**
     * Holds the running background check so cancel can interrupt it; it is set to null when a
     * cancelled run reaches the UI thread and is still the current run.
     */
    private var tripFuture: Future<Unit>? = null

    //GATHER LATEST PRESENTER STATE//////////////////////////////////////////////////////////////////////////////
    private var tripIndex = 0
    /**
     * Set by startConfirm and read by onConfirm and deliverLinkResponses, so calling onConfirm
     * before any startConfirm throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedTrip: MultiTripModel
    /**
     * Points at the current run's flag; requestLinks checks it between requests to stop early.
     */
    private var cancelled = AtomicBoolean()
    /**
     * Holds the responses of the last run that was not cancelled; it is cleared when each run
     * starts and replaced on the UI thread once results are computed.
     */
    private var linkResponses: ArrayList<LinkResponseModel> = arrayListOf()

    init {
        livelinkView.setup(this)
    }

    override fun onConfirm() {
        //confirmed, now we write back our latest local state to the listener (index, trip, responses, state)
        listener.onLivelinkConfirmed(tripIndex, selectedTrip, linkResponses, state)
        // Reset after reporting, so a second onConfirm without a new run reports NotSet.
        state = TripState.NotSet
    }

    override fun cancel() {
        // Interrupting the task only ends the minimum-display sleep early; the flag set below is
        // what keeps a late result from being applied.
        tripFuture?.cancel(true)
        cancelled.set(true)
    }

    fun startConfirm(
        activity: Activity, tripIndex: Int,
        trip: MultiTripModel,
        departureTrip: MultiTripModel,
        ret: MultiTripModel?) {

        //Set our latest presenter state (used later on confirmation)
        this.tripIndex = tripIndex
        selectedTrip = trip

        // Cleared at once so an onConfirm during the check does not report responses from an
        // earlier run.
        linkResponses.clear()

        //General
        state = TripState.Confirming
        livelinkView.setState(state)
        livelinkView.show(trip.trip_id)

        // Each run gets its own flag, so a cancel from an earlier run does not suppress this one
        // and a later run cannot clear this one's cancel.
        val runCancelled = AtomicBoolean()
        cancelled = runCancelled

        tripFuture =
                doAsync(
                        task =
                        {

                            val current = System.currentTimeMillis()

                            val tripIds: ArrayList<String> = collectTripIds(trip)

                            //make request and collect responses
                            var linkResponses: ArrayList<LinkResponseModel> = requestLinks(activity, tripIds, departureTrip, ret)

                            //iterate over tripleg respectively, adding appropriate reviews to tripleg reviews
                            if (trip.isMultiLegged) {
                                // For multi-leg trips each response takes the reviews of the leg
                                // whose trip_id matches its data trip_id, or null if no leg
                                // matches.
                                for (response2: LinkResponseModel in linkResponses) {
                                    response2.result.op.data.reviews = trip.triplegs?.firstOrNull {
                                        it.trip_id
                                            .equals((response2.result.op.data.trip_id))
                                    }?.reviews
                                }
                            } else if (linkResponses.isNotEmpty()) {
                                // A single-leg trip sends one request, so the first response, if
                                // any, takes the trip's own reviews.
                                linkResponses[0].result.op.data.reviews = trip.reviews
                            }

                            // keep the confirmation visible for at least timeoutMillis
                            val elapsed = System.currentTimeMillis() - current
                            val remaining = timeoutMillis - elapsed

                            if (remaining > 0) {
                                // Example: if the requests took 1200 ms, remaining is 3000 - 1200
                                // = 1800 and the task sleeps 1800 ms; after 3500 ms it does not
                                // sleep. An interrupt from cancel ends the sleep early, and the
                                // run goes on to the cancel check.
                                try {
                                    Thread.sleep(remaining)
                                } catch (e: InterruptedException) {
                                    //no act
                                }
                            }

                            //springboard from thread, go to UI thread
                            uiThread(
                                    f =
                                    {

                                        //update based on link responses and onscreen price
                                        if (runCancelled.get()) {
                                            //The user cancel us.
                                            // Set future to null and exit
                                            if (cancelled === runCancelled) tripFuture = null
                                            // Returning here leaves the state, the stored
                                            // responses and the view untouched, so the modal stays
                                            // in Confirming.
                                            return@uiThread
                                        }

                                        //Analyze link results and compare with trip price
                                        state = computeTripState(trip, tripIds, linkResponses)
                                        this@LivelinkPresenter.linkResponses = linkResponses

                                        if (state == TripState.PriceUp) {
                                            // The view gets the trip, its onscreen total and the
                                            // summed response total, which are the same two values
                                            // comparePrices compared.
                                            livelinkView.showPriceChange(trip, tripPrice(trip), totalResultPrice(linkResponses))
                                        }

                                        deliverLinkResponses(linkResponses)
                                        livelinkView.setState(state)
                                    })
                        })
    }

    /**
     * compareTo ignores scale, so 10.0 and 10.00 count as equal and give Available. A results
     * total above the onscreen total means PriceUp, and one below it means PriceDown.
     */
    private fun comparePrices(trip: MultiTripModel, linkResponses: ArrayList<LinkResponseModel>): TripState {
        //Compute onscreen price
        val onscreenPrice = tripPrice(trip)

        //Compute results price
        val resultsPrice = totalResultPrice(linkResponses)

        //Compare onscreen price with confirmed results price
        return if (onscreenPrice.compareTo(resultsPrice) < 0) {
            TripState.PriceUp

        } else if (onscreenPrice.compareTo(resultsPrice) > 0) {
            TripState.PriceDown

        } else {
            TripState.Available
        }
    }

    private fun totalResultPrice(linkResponses: ArrayList<LinkResponseModel>): BigDecimal {
        // Sums multiTripPrice over every response; an empty list gives zero.
        var resultsPrice = BigDecimal(0.0) // Trips Totals
        for (resp in linkResponses) {
            resultsPrice = resultsPrice.add(resp.result.op.data.multiTripPrice)
        }
        return resultsPrice
    }

    private fun collectTripIds(trip: MultiTripModel): ArrayList<String>
    {
        val tripIds = ArrayList<String>()

        if (trip.isMultiLegged) {
            // Legs marked isConnection are left out. triplegs must be non-null whenever
            // isMultiLegged is true, or the !! throws.
            for (multiTripModel in trip.triplegs!!.filter { !it.isConnection }) {
                tripIds.add((multiTripModel.trip_id))
            }
        } else {
            tripIds.add((trip.trip_id))
        }

        return tripIds
    }

    private fun tripPrice(trip: MultiTripModel): BigDecimal
    {
        // Uses the same leg filter as collectTripIds, so the onscreen total covers exactly the
        // legs that were requested.
        var totalprice = BigDecimal(0.0) // Trips Totals

        if (trip.isMultiLegged) {
            for (multiTripModel in trip.triplegs!!.filter { !it.isConnection }) {
                totalprice = totalprice.add(multiTripModel.multiTripPrice)
            }
        } else {
            totalprice = totalprice.add(trip.multiTripPrice)
        }

        return totalprice
    }

    private fun requestLinks(
        activity: Activity,
        tripIds: ArrayList<String>,
        dep: MultiTripModel,
        ret: MultiTripModel?
    ): ArrayList<LinkResponseModel>
    {
        // One itinerary ID, taken from the departure and return trips, is shared by every request.
        val itineraryId = TripLinkHelper.getItineraryId(dep, ret)
        val linkResponses = ArrayList<LinkResponseModel>()

        // Requests run one at a time in tripIds order, and each carries the full ID list as
        // itinerary_trip_ids.
        for (tripId in tripIds) {
            val req = HashMap<String, Any>()
            req.put("trip_id", tripId)
            req.put("itinerary_id", itineraryId)
            req.put("seats", 1)
            req.put("link_type", "mobile|app")
            req.put("lang", Locale.getDefault().language)
            // The country code is lowercased with Locale.ROOT, so the result does not depend on
            // the device locale's casing rules.
            req.put("country_code", ContextUtils.getCountryCode(activity).toLowerCase(Locale.ROOT))
            req.put("currency", CurrencyManager.activeCurrency)
            req.put("exchange_rate", CurrencyManager.getActiveExchangeRate().toDouble())
            req.put("itinerary_trip_ids", tripIds)


            // Gson is built with HTML escaping turned off, so characters such as < > & = ' in
            // values are written as they are rather than as unicode escapes.
            val jsonParams = com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(req)

            // If the application or its client manager is unavailable, resp stays null and the
            // trip is handled like a failed request.
            val client = BuildInfo.getDalratroApplication(activity)?.clientAPIManager
            var resp: LinkResponseModel? = null
            if (client != null) {
                resp = client.getLiveLink(jsonParams);
            }

            // Checked after each request, so a cancel stops further requests while the request in
            // flight still completes, and the partial list is returned.
            if (cancelled.get()) break

            // A failed trip is tracked for analytics but not added, so the returned list can be
            // shorter than tripIds; computeTripState turns that into Error.
            if (resp == null) {
                EventTracker.trackLiveCheckStatus(
                    resp,
                    TripLinkHelper.getTotalPrice(tripId, dep, ret, 1),
                    TripLinkHelper.getPrice(tripId, linkResponses),
                    TripLinkHelper.buildAnalyticsParams(tripId, dep, ret, linkResponses, 1, 0))

                continue
            }

            linkResponses.add(resp)

            EventTracker.trackLiveCheckStatus(
                resp,
                TripLinkHelper.getTotalPrice(tripId, dep, ret, 1),
                TripLinkHelper.getPrice(tripId, linkResponses),
                TripLinkHelper.buildAnalyticsParams(tripId, dep, ret, linkResponses, 1, 0))
            continue
        }

        return linkResponses
    }

    private fun reportFailedTrips(failedTrips: ArrayList<String>) {
        listener.onTripsFailed(failedTrips)
    }

    private fun deliverLinkResponses(linkResponses: ArrayList<LinkResponseModel>) {
        // Passes selectedTrip, which is the trip from the latest startConfirm.
        listener.onLinkResponses(linkResponses, selectedTrip)
    }

    private fun computeTripState(
        model: MultiTripModel,
        tripIds: ArrayList<String>,
        linkResponses: ArrayList<LinkResponseModel>
    ): TripState
    {
        var errorResponse = false
        var unavailableResponse = false
        val failedTrips = ArrayList<String>()

        for (tripId in tripIds) {
            // A trip ID counts as answered only when exactly one response has a matching op id;
            // zero or duplicate matches give null.
            var resp = linkResponses.filter { it.result.op.id.equals(tripId) }.let {
                if (it.size == 1) {
                    it[0]
                } else {
                    null
                }
            }

            // A missing response marks an error, and the when below then matches none of its
            // branches because resp is null.
            if (resp == null) {
                failedTrips.add(tripId)
                errorResponse = true
            }

            when {
                // hasError takes priority over the message checks, so each trip ID is added to
                // failedTrips at most once per pass.
                resp?.hasError() ?: false -> {
                    errorResponse = true
                    failedTrips.add(tripId)
                }
                // An op message of "unavailable" marks the trip as not available rather than as an
                // error.
                resp != null && resp.result != null && resp.result.op != null && resp.result.op.message != null && resp.result.op.message.equals("unavailable") -> {
                    unavailableResponse = true
                    failedTrips.add(tripId)
                }
                resp != null && resp.result != null && resp.result.op != null && resp.result.op.message != null && resp.result.op.message.equals(
                    "error"
                ) -> {
                    errorResponse = true
                    failedTrips.add(tripId)
                }
            }
        }

        when {
            // Any error, or a mismatch between the response count and the ID count, wins over
            // unavailability. Example: two IDs with one response give Error even if that response
            // said unavailable.
            errorResponse || linkResponses.size != tripIds.size -> {
                reportFailedTrips(failedTrips)
                return TripState.Error
            }
            unavailableResponse -> {
                reportFailedTrips(failedTrips)
                return TripState.NotAvailable
            }
            else -> {
                // Only when every ID has a clean response does the price comparison decide the
                // state.
                return comparePrices(model, linkResponses)
            }
        }
    }
}
