package com.dalratro.dalratro.model.booking

import android.util.Log
import app.cache.CurrencyManager
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

data class LineItemModel(val id: String,
                         val label: String,
                         val type: String,
                         val pricing: HashMap<String, BigDecimal>) : Serializable {

    /**
     * Returns the fee in the given currency. If the pricing map has no entry for that currency, the first entry
     * is converted through the exchange rates into the active currency.
     *
     * @param activeCurrency the preferred display currency e.g. CAD
     */
    private fun getFeePrice(activeCurrency: String?): BigDecimal {
        // Zero is returned when the map is empty or the chosen entry holds null.
        var feePrice = BigDecimal(0.0)

        if (pricing.size > 0) {
            if (pricing.containsKey(activeCurrency)) {
                feePrice = pricing[activeCurrency] ?: feePrice
            } else {
                // fallback case; currency map doesn't include active currency; use first map entry
                val mapEntry = pricing.entries.iterator().next()

                val key = mapEntry.key

                if (pricing.containsKey(key)) {
                    val pricingValue = pricing[key]

                    if (pricingValue != null) {
                        val avgExchangeRate = CurrencyManager.getExchangeRate(key)
                        val exchangeRate = if (avgExchangeRate.signum() > 0) avgExchangeRate else BigDecimal(1.0)

                        // Dividing with a rounding mode keeps the scale of pricingValue and never
                        // throws on a non-terminating quotient, e.g. 10.00 / 1.3 gives 7.69.
                        feePrice = pricingValue.divide(exchangeRate, RoundingMode.HALF_EVEN)
                        feePrice = feePrice.multiply(CurrencyManager.getActiveExchangeRate())
                    }
                }
            }
        } else {
            Log.e("LineItemModel", "Pricing field is null or empty")
        }

        return feePrice
    }

    fun getFeePrice(): BigDecimal {
        return getFeePrice(CurrencyManager.activeCurrency)
    }
}
