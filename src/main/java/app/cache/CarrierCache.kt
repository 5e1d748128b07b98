/*
 * Keeps carrier models in memory, keyed by carrier id, behind synchronized methods so that
 * CarrierLoader's background work and other callers can share the map. Null models are ignored on
 * put, and getCarrierName falls back to the id itself when no name can be found.
 */
package app.cache

import app.util2.AppLogger
import app.util2.BuildInfo
import com.dalratro.dalratro.model.carriers.CarrierModel

object CarrierCache {
  private val TAG = CarrierCache::class.java.simpleName

  private val carriers = HashMap<String, CarrierModel>()

  @Synchronized
  fun putCarrier(carrierId: String, model: CarrierModel?) {
    if (model != null) {
      // The message is only built; nothing writes it out
      if (BuildInfo.isBetaBuild()) { "Adding: ${model.carrier_id}" }
      // The key is the id passed in, and a later put with the same id replaces the earlier model.
      carriers[carrierId] = model
    }
  }

  @Synchronized
  fun getCarrier(carrierId: String): CarrierModel? {
    return if (!carriers.containsKey(carrierId)) null else carriers[carrierId]
  }

  @Synchronized
  fun getCarrierName(carrierId: String): String {
    val model = carriers[carrierId]
    return model?.name ?: carrierId
  }

  @Synchronized
  fun hasCarrier(carrierId: String): Boolean {
    return carriers.containsKey(carrierId)
  }

  @Synchronized
  fun clear() {
    if (BuildInfo.isBetaBuild()) { AppLogger.debug(TAG, "Clearing Carriers") }
    carriers.clear()
  }
}
