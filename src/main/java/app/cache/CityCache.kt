/*
 * Maps a place id to the city id of the first city in a cities response, kept in a synchronized
 * in-memory map. A null or empty response adds nothing and leaves any earlier mapping for that
 * place as it was.
 */
package app.cache

import app.util2.BuildInfo
import com.dalratro.dalratro.model.cities.CitiesResponseModel

object CityCache {
	private val TAG = CityCache::class.java.simpleName

	private val cityIds = HashMap<String, String>()

	private fun logCityIds() {
		if (BuildInfo.isBetaBuild()) {
			// The messages are only built; nothing writes them out
			cityIds.forEach { pair ->
				"${pair.key} -> ${pair.value}"
			}
		}
	}

	@Synchronized
	fun storeCityId(placeId: String, model: CitiesResponseModel?) {
		// A later response with a city replaces the mapping stored for the same place.
		model?.result?.firstOrNull()?.let {city ->
			cityIds[placeId] = city.wcityid
		}
		logCityIds()
	}

	@Synchronized
	fun getCityId(placeId: String): String? {
		return if (!cityIds.containsKey(placeId)) null else cityIds[placeId]
	}

	@Synchronized
	fun hasCity(placeId: String): Boolean {
		return cityIds.containsKey(placeId)
	}
}
