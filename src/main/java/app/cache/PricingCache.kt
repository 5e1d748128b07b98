/*
 * Keeps pricing responses in memory, keyed by c2c_id, and works out for each date whether its
 * lowest USD price is among the three lowest distinct prices. storePricing ignores null models and
 * replaces earlier ones stored under the same key. getCheapestFlags returns null when there is no
 * entry, when no result matches the key or when there are fewer than three dates.
 */
package app.cache

import app.util2.BuildInfo
import com.dalratro.dalratro.model.aggregate.PricingResponseModel
import java.math.BigDecimal

object PricingCache {
  private val TAG = PricingCache::class.java.simpleName
  private val pricingDictionary = HashMap<String, PricingResponseModel>()

  private fun logPricingDictionary() {
    if (BuildInfo.isBetaBuild()) {
      // The messages are only built; nothing writes them out
      "Values in pricingDictionary: ${pricingDictionary.size}"
      pricingDictionary.forEach { pair ->
        "Keys in pricingDictionary: ${pair.key}"
      }
    }
  }

  @Synchronized
  private fun hasPricing(c2c_id: String) : Boolean {
    return pricingDictionary.containsKey(c2c_id)
  }

  @Synchronized
  fun storePricing(c2c_id: String, model: PricingResponseModel?) {
    if (model != null) {pricingDictionary[c2c_id] = model}
    logPricingDictionary()
  }

  @Synchronized
  fun getCheapestFlags(c2c_id: String): HashMap<String, Boolean>? {
    // Store for each date the minimum USD price
    if (!hasPricing(c2c_id)) return null

    // The result map inside the stored response is looked up again with the same c2c_id.
    val pricing = pricingDictionary[c2c_id]?.result?.get(c2c_id) ?: return null

    if (pricing.daily.size < 3) { return null}

    val dateMinPrice: MutableMap<String, BigDecimal> = hashMapOf()
    pricing.daily.forEach { dailyItem ->
      var minPrice = BigDecimal(Double.MAX_VALUE)
      dailyItem.value.forEach { denomination ->
        if (denomination.value.USD.min < minPrice) {
          minPrice = denomination.value.USD.min
        }
      }
      dateMinPrice[dailyItem.key] = minPrice
    }

    // Choose the three lowest values
    val twoLowest = dateMinPrice.values.distinct().sorted().take(3)

    val isCheapest: HashMap<String, Boolean> = hashMapOf()
    dateMinPrice.forEach { dailyItem ->
      isCheapest[dailyItem.key] = twoLowest.contains(dailyItem.value)
    }

    return isCheapest
  }
}
