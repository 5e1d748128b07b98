/*
 * Shows or hides a booking button based on the form model and live trip data, and records the
 * currency and total price of the trip. bindTrips requires a generalForm → billingSection →
 * paymentSelection path in the model and exactly one trip. Otherwise it hides itself and the
 * activity overlay. When it is shown, the currency comes from the carrier cache first, because the
 * price sum reads that currency. The companion builds the list of payment method names without
 * needing a view instance, and findCachedView memoises the child lookups used by the loading
 * toggle.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.cache.CarrierCache
import app.epoxy.models.ViewIds
import app.util2.BuildInfo
import app.util2.FeatureFlags
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.model.booking.GenerationResultModel
import com.dalratro.dalratro.model.live.LinkResponseModel
import java.math.BigDecimal
import java.util.ArrayList
import org.json.JSONArray

class PaymentProviderBookButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
): LinearLayout(context, attrs, defStyle) {

    private val TAG = PaymentProviderBookButton::class.java.simpleName

    val viewCache = mutableMapOf<Int, View?>()

    private var currencyCode: String = ""
    private var totalPrice: String = ""

    companion object {

        /**
         * Credit card is always listed first; Google Pay is appended only when the feature flags
         * report support. The result is therefore ["CREDIT_CARD"] or ["CREDIT_CARD","GOOGLE_PAY"].
         */
        fun buildPaymentMethods(context: Context): JSONArray {
            val paymentMethods = JSONArray()

            if (isCreditCardAvailable())
                paymentMethods.put("CREDIT_CARD")

            if (isGooglePayAvailable(context))
                paymentMethods.put("GOOGLE_PAY")

            return paymentMethods
        }

        private fun isCreditCardAvailable(): Boolean {
            val isAvailable = true
            return isAvailable
        }

        private fun isGooglePayAvailable(context: Context): Boolean {
            val featureFlags = FeatureFlags(context)
            return featureFlags.isSupported()
        }
    }

    private fun setVisible(visible: Boolean) {
        if (visible) {
            visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the button takes no layout space.
            visibility = View.GONE
        }
    }

    /**
     * @param liveLinkTrips The live link trip data
     * @param activity The activity instance
     */
    fun bindTrips(
        model: GenerationResultModel?,
        liveLinkTrips: ArrayList<LinkResponseModel>,
        activity: NativeBookingActivity
    ) {
        // Without a payment selection, hide the button and the overlay
        if (!hasPaymentSelection(model)) {
            setVisible(false)
            activity.hideOverlay()
            return
        }

        // Only a single trip is supported
        if (liveLinkTrips.size != 1) {
            setVisible(false)
            activity.hideOverlay()
            return
        }

        setVisible(true)
        val trip = liveLinkTrips.first()
        val tripData = trip.result.op.data
        val carrier = CarrierCache.getCarrier(tripData.carrier)
        // Empty when the carrier is not cached or has no preferred currency. It must be set before
        // sumTripPrices, which passes it to each trip's price lookup.
        currencyCode = carrier?.preferred_currency ?: ""
        totalPrice = sumTripPrices(liveLinkTrips).toString()

        if (BuildInfo.isBetaBuild()) {
            "currencyCode: $currencyCode"
            "totalPrice: $totalPrice"
        }
    }

    private fun sumTripPrices(tripItems: List<LinkResponseModel>): BigDecimal {
        // Starts from zero. For example, trips priced 10.50 and 4.25 give 14.75, but bindTrips
        // passes only one trip, so the total equals that trip's price.
        return tripItems.fold(BigDecimal(0.0)) { acc, tripItem ->
            acc + tripItem.result.op.data.getMultiTripPriceWithFeesAndTaxes(currencyCode)
        }
    }

    fun setLoadingStateBookButton(bool: Boolean) {
        // true shows the loading view and hides the content; false reverses this. The non-null
        // casts fail if either id is missing from this layout.
        if (bool) {
            (findCachedView(ViewIds.bookButtonContent) as RelativeLayout).visibility = View.GONE
            (findCachedView(ViewIds.bookButtonLoading) as ConstraintLayout).visibility = View.VISIBLE
        } else {
            (findCachedView(ViewIds.bookButtonContent) as RelativeLayout).visibility = View.VISIBLE
            (findCachedView(ViewIds.bookButtonLoading) as ConstraintLayout).visibility = View.GONE
        }
    }

    fun findCachedView(id: Int): View? {
        // Only found views are stored, so a missing id is searched again on every call. A cached
        // view stays in the map for the life of this object.
        return viewCache.getOrElse(id) {
            val view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
            view
        }
    }

    // generalForm -> billingSection -> paymentSelection; only the last lookup's failure is tolerated
    private fun hasPaymentSelection(model: GenerationResultModel?): Boolean {
        val generalForm = model?.fields?.single { it.id == "generalForm" } ?: return false
        val billingSection = generalForm.fields?.single { it.id == "billingSection" } ?: return false
        // Catches the exception that single throws when paymentSelection is absent or appears more
        // than once, and reports false.
        return try {
            val paymentSelection = billingSection.fields?.single { it.id == "paymentSelection" }
            paymentSelection != null
        } catch (e: Exception) {
            false
        }
    }
}
