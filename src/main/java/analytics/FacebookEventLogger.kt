/*
 * Sends fixed conversion events to the Facebook App Events SDK. Each method builds a new logger
 * for the given activity, logs one event and flushes it at once instead of waiting for the SDK's
 * batching. No state is kept between calls.
 */
package analytics

import android.app.Activity
import com.facebook.appevents.AppEventsLogger as EventsLogger
import java.math.BigDecimal
import java.util.Currency

object FacebookEventLogger {

    fun trackCompleteRegistration(context: Activity) {
        val logger = EventsLogger.newLogger(context)
        logger.logEvent("fb_mobile_complete_registration")
        logger.flush()
    }

    fun trackInitiatedCheckout(context: Activity) {
        val logger = EventsLogger.newLogger(context)
        logger.logEvent("fb_mobile_initiated_checkout")
        logger.flush()
    }

    fun trackAddPaymentInfo(context: Activity) {
        val logger = EventsLogger.newLogger(context)
        logger.logEvent("fb_mobile_add_payment_info")
        logger.flush()
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 19.99 stays 19.99;
     * Currency.getInstance throws IllegalArgumentException for an unknown currency code.
     */
    fun trackPurchase(context: Activity, amount: Double, currencyCode: String) {
        val logger = EventsLogger.newLogger(context)
        logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode))
        logger.flush()
    }

    fun trackBookButtonClick(context: Activity) {
        val logger = EventsLogger.newLogger(context)
        // A custom event name, unlike the SDK's standard fb_mobile names used by the other
        // methods.
        logger.logEvent("BookButtonClick")
        logger.flush()
    }

    fun trackSearch(context: Activity) {
        val logger = EventsLogger.newLogger(context)
        logger.logEvent("fb_mobile_search")
        logger.flush()
    }
}
