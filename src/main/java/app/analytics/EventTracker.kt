/*
 * Reports checkout, live-check and trip-selection analytics by sending structured events and
 * ecommerce transactions to AnalyticsManager. trackPurchase turns each live-link result into a
 * per-seat ecommerce item, then wraps the items in one transaction keyed by the caller's
 * transaction id. trackLiveCheckStatus reads the live-check result message and sends it to one of
 * three private helpers, which share a category and action. The remaining methods each send one
 * click or load event, with a small property map serialized to JSON by Gson. The object holds no
 * mutable state, so its methods can be called in any order.
 */
package app.analytics

import app.cache.CarrierCache
import app.garvodex.TripLinkHelper
import app.util2.BuildInfo
import com.google.gson.Gson
import com.dalratro.dalratro.model.live.LinkResponseModel
import java.math.BigDecimal
import java.math.RoundingMode
import events.EcommerceTransaction
import events.EcommerceTransactionItem

object EventTracker {
    private val TAG = this.javaClass.simpleName

    private fun trackPriceComparison(
        preLiveCheckPrice: BigDecimal,
        postLiveCheckPrice: BigDecimal,
        liveLinkStatusProperty: HashMap<String, Any>
    ) {
        // Equality is tested first, then less-than; for example, 10.00 before and 12.00 after
        // gives "success_price_up", and 12.00 before and 10.00 after gives "success_price_down".
        val eventAction = when {
            preLiveCheckPrice == postLiveCheckPrice -> "success_no_change"
            preLiveCheckPrice < postLiveCheckPrice -> "success_price_up"
            else -> "success_price_down"
        }
        // All three live-check helpers send category "live_check" and action "trip_completed",
        // differ only in the label, and pass the caller's property map as a JSON string.
        AnalyticsManager.trackStructuredEvent(
            "live_check",
            "trip_completed",
            eventAction,
            Gson().toJson(liveLinkStatusProperty)
        )
    }

    private fun trackError(liveLinkStatusProperty: HashMap<String, Any>) {
        AnalyticsManager.trackStructuredEvent(
            "live_check",
            "trip_completed",
            "error",
            Gson().toJson(liveLinkStatusProperty)
        )
    }

    private fun trackUnavailable(liveLinkStatusProperty: HashMap<String, Any>) {
        AnalyticsManager.trackStructuredEvent(
            "live_check",
            "trip_completed",
            "success_unavailable",
            Gson().toJson(liveLinkStatusProperty)
        )
    }

    /**
     * Builds one item per live-link result, then one transaction whose total comes from
     * TripLinkHelper.sumPrices over the same results.
     */
    fun trackPurchase(livelinkResults: ArrayList<LinkResponseModel>, transactionID: String) {
        val ecommerceItems = mutableListOf<EcommerceTransactionItem>()
        livelinkResults.forEach {
            val opModel = it.result.op.data
            // The USD price is the default and is kept unless the carrier's preferred currency is
            // priced for this trip.
            var tripPrice = opModel.getMultiTripPrice("USD")
            var currency = "USD"
            // Use the carrier's preferred currency when the trip is priced in it
            val preferredCurrency = CarrierCache.getCarrier(opModel.carrier)?.preferred_currency ?: ""
            if (opModel.pricing.containsKey(preferredCurrency)) {
                tripPrice = opModel.getMultiTripPrice(preferredCurrency)
                currency = preferredCurrency
            }
            ecommerceItems.add(
                EcommerceTransactionItem.builder()
                    .itemId(opModel.trip_id)
                    .currency(currency)
                    .sku(opModel.trip_id)
                    .name(opModel.trip_id.split(',').slice(0..2).joinToString())
                    .category(TripLinkHelper.getBookingType(opModel.trip_id, livelinkResults))
                    .price(tripPrice.divide(BigDecimal(opModel.numSeats), RoundingMode.HALF_EVEN).toDouble())
                    .quantity(opModel.numSeats).build()
            )
        }

        // The transaction's total and currency are the sumPrices value and the fixed "USD", set
        // apart from each item's own currency.
        var ecommerceEvent = EcommerceTransaction.builder()
            .orderId(transactionID)
            .affiliation("android_tripsummary")
            .totalValue(TripLinkHelper.sumPrices(livelinkResults).toDouble())
            .currency("USD")
            .items(ecommerceItems)
            .build()

        if (BuildInfo.isBetaBuild()) {
            "ecommerceEvent: ${ecommerceEvent.payload}"

            ecommerceEvent.items.forEachIndexed { index, ecommerceItem ->
                "ecommerceEvent: $index. ${ecommerceItem.payload}"
            }
        }

        AnalyticsManager.trackAppEvent(ecommerceEvent)
    }

    fun trackLiveCheckStatus(
        liveResponseModel: LinkResponseModel?,
        preLiveCheckPrice: BigDecimal,
        postLiveCheckPrice: BigDecimal,
        liveLinkStatusProperty: HashMap<String, Any>
    ) {
        // A null model, or a null anywhere in result, op or message, becomes "" and sends nothing;
        // any message other than "available" or "unavailable" is reported as an error.
        when (liveResponseModel?.result?.op?.message ?: "") {
            "available" -> trackPriceComparison(
                preLiveCheckPrice,
                postLiveCheckPrice,
                liveLinkStatusProperty
            )
            "unavailable" -> trackUnavailable(liveLinkStatusProperty)
            "error" -> trackError(liveLinkStatusProperty)
            "" -> {}
            else -> trackError(liveLinkStatusProperty)
        }
    }

    /**
     * The caller supplies both the label and the property map, which is sent as JSON.
     */
    fun trackCheckoutLoaded(label: String, property: HashMap<String, Any>) {
        AnalyticsManager.trackStructuredEvent("checkout", "loaded", label, Gson().toJson(property))
    }

    fun trackCancelTripSelectionError(tripId: String) {
        // Each cancel and continue click event sends a one-key map, such as {"trip_id":"123"}, and
        // the events differ only in their label.
        val property = HashMap<String, String>()

        property["trip_id"] = tripId

        AnalyticsManager.trackStructuredEvent(
            "search_results",
            "click",
            "cancel_trip_selection_error",
            Gson().toJson(property)
        )
    }

    fun trackCancelLiveCheck(tripId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId

        AnalyticsManager.trackStructuredEvent(
            "search_results",
            "click",
            "cancel_livecheck",
            Gson().toJson(property)
        )
    }

    fun trackCancelPriceUp(tripId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId

        AnalyticsManager.trackStructuredEvent(
            "search_results",
            "click",
            "cancel_trip_selection_price_up",
            Gson().toJson(property)
        )
    }

    fun trackCancelNotFound(tripId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId

        AnalyticsManager.trackStructuredEvent(
            "search_results",
            "click",
            "cancel_trip_selection_not_found",
            Gson().toJson(property)
        )
    }

    fun trackLiveCheckContinue(tripId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId

        AnalyticsManager.trackStructuredEvent(
            "search_results",
            "click",
            "livecheck_continue_clicked",
            Gson().toJson(property)
        )
    }

    fun trackSelectNumberTravelers() {
        // This event has no properties and passes an empty string in their place.
        AnalyticsManager.trackStructuredEvent(
            "ticket_summary",
            "click",
            "select_number_travelers",
            ""
        )
    }

    fun trackAmenitiesClick(tripId: String, carrierId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId
        property["carrier_id"] = carrierId

        AnalyticsManager.trackStructuredEvent(
            "ticket_summary",
            "click",
            "amenities_details",
            Gson().toJson(property)
        )
    }

    fun trackConnectionClick(tripId: String, departStationId: String, arriveStationId: String) {
        // The connection event records both station ids alongside the trip id.
        val property = HashMap<String, String>()

        property["trip_id"] = tripId
        property["depart_station_id"] = departStationId
        property["arrive_station_id"] = arriveStationId

        AnalyticsManager.trackStructuredEvent(
            "ticket_summary",
            "click",
            "connection",
            Gson().toJson(property)
        )
    }

    fun trackDirectionsClick(tripId: String, stationdId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId
        property["station_id"] = stationdId

        AnalyticsManager.trackStructuredEvent(
            "ticket_summary",
            "click",
            "directions",
            Gson().toJson(property)
        )
    }

    fun trackTransferDetailsClick(tripId: String, carrierId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId
        property["carrier_id"] = carrierId

        AnalyticsManager.trackStructuredEvent(
            "ticket_summary",
            "click",
            "transfer_details",
            Gson().toJson(property)
        )
    }

    fun trackBannerClick(id: String) {
        // The banner id itself is the event label, and no property JSON is sent.
        AnalyticsManager.trackStructuredEvent(
            "banner",
            "click",
            id,
            ""
        )
    }

    fun trackTripInfoClick(tripId: String, carrierId: String) {
        val property = HashMap<String, String>()

        property["trip_id"] = tripId
        property["carrier_id"] = carrierId

        AnalyticsManager.trackStructuredEvent(
            "ticket_summary",
            "click",
            "trip_info_details",
            Gson().toJson(property)
        )
    }
}
