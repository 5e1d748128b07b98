/*
 * Prices a travel insurance quote in the currency that CurrencyManager reports as active, using a
 * pricing map keyed by currency code. The public getter reads the active code and passes it to the
 * private overload. That overload returns the stored price when the map has that currency,
 * otherwise converts one stored entry, and returns zero with a logged error when the map is empty.
 */
package com.dalratro.dalratro.model.booking

import android.util.Log
import app.cache.CurrencyManager
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap

data class TravelInsuranceModel (val id: String, val quoteId: String, val productId: String, val pricing: HashMap<String, BigDecimal>) : Serializable
{
    fun getInsurancePrice() : BigDecimal
    {
        val activeCurrencyCode =  CurrencyManager.getActiveCurrency();
        return getInsurancePrice(activeCurrencyCode);
    }

    private fun getInsurancePrice(newCurrencyCode: String): BigDecimal {
        var insurancePrice = BigDecimal(0.0)

        if(this.pricing.size > 0) {

            if (this.pricing.containsKey(newCurrencyCode))
            {
                insurancePrice = this.pricing[newCurrencyCode] ?: BigDecimal(0.0)
            }
            else {
                // Convert the first available price into the active currency
                val firstCurrency = this.pricing.entries.iterator().next();
                val currencyKey = firstCurrency.key
                
                if (this.pricing.containsKey(currencyKey)){
                    val cachedPrice = this.pricing[currencyKey]
                    if(cachedPrice != null) {
                        val currencyManager = CurrencyManager
                        // A missing rate (0) counts as 1 before dividing.
                        val currentCurrencyExchangeRate = currencyManager.getExchangeRate(currencyKey).let { if (it.signum() > 0) it else BigDecimal(1.0) };
                        // Divides by the source rate, then multiplies by the active rate. For
                        // example, a price of 50 at source rate 2 with active rate 3 gives 25,
                        // then 75. The quotient keeps the stored price's scale, rounded half-even.
                        insurancePrice = (cachedPrice.divide(currentCurrencyExchangeRate,
                                RoundingMode.HALF_EVEN)).multiply(currencyManager.getActiveExchangeRate())
                    }
                }
            }
        }
        else{
            Log.e("TravelInsuranceModel", "Pricing field is null or empty");
        }


        return insurancePrice;
    }
}
