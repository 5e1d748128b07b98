/*
 * Sends trip-booking analytics to Firebase Analytics for four steps: begin checkout, purchase,
 * search and viewing search results. Each public method fills a new Bundle with fixed parameter
 * keys and passes it with an event name to logEvent, which does the sending. No state is kept
 * between calls.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalratro.dalratro.quaridex.ui.TripType

object AnalyticsEvents {
    private val tag = this.javaClass.simpleName

    /**
     * Every event goes through here, and the FirebaseAnalytics instance is always looked up with
     * the application context rather than the caller's context.
     */
    private fun logEvent(context: Context, name: String, bundle: Bundle) {
        FirebaseAnalytics.getInstance(context.applicationContext).logEvent(name, bundle)
    }

    /**
     * The checkout and purchase methods put the same nine parameters under the same keys, so the
     * two events can be compared field by field; only the event name differs.
     */
    fun logBeginCheckout(context: Context, quantity: Long, currency: String, value: Double, start_date: String, end_date: String, numberOfPassengers: Long, origin: String, destination: String) {
        val bundle = Bundle()
        bundle.putLong("quantity", quantity)
        bundle.putString("currency", currency)
        bundle.putDouble("value", value)
        bundle.putString("start_date", start_date)
        bundle.putString("end_date", end_date)
        // The key is snake case even though the Kotlin parameter is camel case.
        bundle.putLong("number_of_passengers", numberOfPassengers)
        bundle.putString("origin", origin)
        bundle.putString("destination", destination)

        logEvent(context, "begin_checkout", bundle)
    }

    fun logPurchase(context: Context, quantity: Long, currency: String, value: Double, start_date: String, end_date: String, numberOfPassengers: Long, origin: String, destination: String) {
        val bundle = Bundle()
        bundle.putLong("quantity", quantity)
        bundle.putString("currency", currency)
        bundle.putDouble("value", value)
        bundle.putString("start_date", start_date)
        bundle.putString("end_date", end_date)
        bundle.putLong("number_of_passengers", numberOfPassengers)
        bundle.putString("origin", origin)
        bundle.putString("destination", destination)

        // The purchase is logged under "ecommerce_purchase", not "purchase".
        logEvent(context, "ecommerce_purchase", bundle)
    }

    fun logSearch(context: Context, search_term: String, depart_date: String, origin: String, destination: String, tripType: TripType) {
        val bundle = Bundle()
        bundle.putString("search_term", search_term)
        // depart_date is stored under the key "start_date", the same key the checkout events use.
        bundle.putString("start_date", depart_date)
        bundle.putString("origin", origin)
        bundle.putString("destination", destination)
        // Any TripType other than DEPART is reported as "return".
        if (tripType == TripType.DEPART) {
            bundle.putString("trip_type", "depart")
        } else {
            bundle.putString("trip_type", "return")
        }

        logEvent(context, "search", bundle)
    }

    /**
     * Builds the same bundle as logSearch; only the event name differs.
     */
    fun logViewSearchResults(context: Context, search_term: String, depart_date: String, origin: String, destination: String, tripType: TripType) {
        val bundle = Bundle()
        bundle.putString("search_term", search_term)
        bundle.putString("start_date", depart_date)
        bundle.putString("origin", origin)
        bundle.putString("destination", destination)
        if (tripType == TripType.DEPART) {
            bundle.putString("trip_type", "depart")
        } else {
            bundle.putString("trip_type", "return")
        }

        logEvent(context, "view_search_results", bundle)
    }
}
