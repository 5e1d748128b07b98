/*
 * A background task that live-checks the price of each trip id in an itinerary and then refreshes
 * the summary on the UI thread. For each id it builds a request map, serializes it with Gson,
 * fetches a live link, stores the response in the activity's linkResponses, and reports the
 * previous and current prices to EventTracker. A missing response turns loading off and stops the
 * loop. Afterwards each stored response gets its reviews attached before PriceComparisonUpdate is
 * posted.
 */
package com.dalratro.dalratro.tripsummary.ui

import app.analytics.EventTracker
import app.cache.CurrencyManager
import app.garvodex.TripLinkHelper
import app.util2.BuildInfo
import app.util2.ContextUtils
import com.google.gson.GsonBuilder
import com.dalratro.dalratro.model.live.LinkResponseModel
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.util.Locale

internal class FetchTripPricesTask(private val tripIds: ArrayList<String>, private val activity: TripSummaryActivity) : Function1<AnkoAsyncContext<TripSummaryActivity>, Unit>  {
    fun AnkoAsyncContext<TripSummaryActivity>.fetchTripPrices() {
        if (tripIds.isNotEmpty()) {
            // One itinerary id is derived from the departure and return trips and shared by every
            // per-trip request.
            val itineraryId = TripLinkHelper.getItineraryId(activity.departureTrip, activity.returnTrip)
            // The list is replaced, so it holds only responses from this run; getPrice and the
            // analytics parameters below read from it as it grows.
            activity.linkResponses = ArrayList<LinkResponseModel>()
            for (tripId in tripIds) {
                val params = HashMap<String, Any>()
                params.put("trip_id", tripId)
                params.put("itinerary_id", itineraryId)
                params.put("seats", activity.seats)
                params.put("link_type", "mobile|app")
                params.put("lang", Locale.getDefault().getLanguage())
                params.put("country_code", ContextUtils.getCountryCode(activity).toLowerCase(Locale.ROOT))
                params.put("currency", CurrencyManager.activeCurrency
)
                params.put("exchange_rate", CurrencyManager.getActiveExchangeRate().toDouble())
                // The wheelchairs key is sent only when at least one wheelchair is requested;
                // otherwise it is omitted.
                if (activity.wheelchairs > 0) {
                    params.put("wheelchairs", activity.wheelchairs)
                }

                // Each request carries the full id list, not just the current id.
                params.put("itinerary_trip_ids", tripIds)

                // With HTML escaping disabled, characters such as & or = are written as-is instead
                // of as unicode escapes.
                val json = GsonBuilder().disableHtmlEscaping().create().toJson(params)
                val linkResponse = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getLiveLink(json)

                if (linkResponse != null) {
                    activity.linkResponses.add(linkResponse)

                    val previousTotalPrice = TripLinkHelper.getTotalPrice(tripId, activity.departureTrip, activity.returnTrip, activity.seats)
                    val currentPrice = TripLinkHelper.getPrice(tripId, activity.linkResponses)

                    EventTracker.trackLiveCheckStatus(linkResponse,
                            previousTotalPrice,
                            currentPrice,
                            TripLinkHelper.buildAnalyticsParams(tripId, activity.departureTrip, activity.returnTrip, activity.linkResponses, activity.seats, activity.wheelchairs))
                } else {
                    // On a null response, loading is turned off, the same analytics event is sent
                    // with the null response, and the loop breaks. Later ids are never fetched,
                    // but the UI update still runs with the responses stored so far.
                    activity.setLoading(false)
                    val previousTotalPrice = TripLinkHelper.getTotalPrice(tripId, activity.departureTrip, activity.returnTrip, activity.seats)
                    val currentPrice = TripLinkHelper.getPrice(tripId, activity.linkResponses)
                    EventTracker.trackLiveCheckStatus(linkResponse,
                            previousTotalPrice,
                            currentPrice,
                            TripLinkHelper.buildAnalyticsParams(tripId, activity.departureTrip, activity.returnTrip, activity.linkResponses, activity.seats, activity.wheelchairs))
                    break
                }
            }

            // Reviews are looked up in reviewsByTripId by each response's trip id and become null
            // when there is no entry.
            for (response in activity.linkResponses) {
                response.result.op.data.reviews = activity.reviewsByTripId[response.result.op.data.trip_id]
            }
            uiThread(PriceComparisonUpdate(activity, tripIds))
        } else {
            return
        }
    }

    override fun invoke(p1: AnkoAsyncContext<TripSummaryActivity>) {
        return p1.fetchTripPrices()
    }
}
