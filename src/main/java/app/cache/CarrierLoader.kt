/*
 * Builds and saves the carrier set for the carriers named in stored trips. preloadCarriers reads
 * the trips, collects their distinct carrier ids and then, on a background thread, gathers a model
 * for each id from CarrierCache or from the client API. Only when every id yields a model does it
 * wipe the cache folder, write the list as JSON to carriers.cache and read that file back into
 * CarrierCache. loadFromCache can also be called on its own to fill CarrierCache from an earlier
 * file.
 */
package app.cache

import android.content.Context
import android.util.Log
import app.util2.AppLogger
import app.util2.BuildInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.dalratro.dalratro.DalratroApplication
import com.dalratro.dalratro.model.carriers.CarrierModel
import com.dalratro.dalratro.model.carriers.CarrierResponseModel
import com.dalratro.dalratro.model.carriers.CarriersResponseModel
import com.dalratro.dalratro.model.meta.MetaModel
import db.TripDatabase
import org.jetbrains.anko.doAsync
import trips.Trip
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

internal object CarrierLoader {
  private val TAG = CarrierLoader::class.java.simpleName

  /**
   * Deletes only the entries directly inside the carriers folder, and does nothing when the folder
   * is missing.
   */
  private fun clearCache(context: Context) {
    val path = context.applicationContext.cacheDir.path + "/carriers/"
    val directory = File(path)
    if (!directory.exists()) return
    for (file in directory.listFiles()) {
      file.delete()
    }
  }

  private fun fetchMissingCarriers(context: Context, carrierIds: List<String>): CarriersResponseModel {
    // The cast throws unless the context is the DalratroApplication instance, which is why
    // preloadCarriers passes applicationContext.
    val application = context as DalratroApplication
    val carriers = mutableListOf<CarrierModel>()

    for (id in carrierIds) {
      if (!CarrierCache.hasCarrier(id)) {
        val carrierResponse: CarrierResponseModel? = application.clientAPIManager.getCarrier(id)
        // A failed fetch skips the id, so the result can hold fewer models than carrierIds.
        if (carrierResponse == null) {
          AppLogger.error(TAG, "Could not get response for: $id")
          continue
        }
        AppLogger.debug(TAG, "Adding $id from wapi")
        carriers.add(carrierResponse.result)
      }
      else {
        val carrierModel = CarrierCache.getCarrier(id)
        if (carrierModel == null) {
          continue
        }
        AppLogger.debug(TAG, "Adding $id from memory")
        carriers.add(carrierModel)
      }
    }

    // Wraps the models in the same response type that loadFromCache parses, so the saved file can
    // be read back.
    return CarriersResponseModel("2", null, carriers, MetaModel(0, 0, 0))
  }

  /**
   * Keeps the order in which carriers are first seen, e.g. trips with carriers A, B, A give [A,
   * B].
   */
  private fun uniqueCarrierIds(trips: List<Trip>): List<String> {
    val carrierIds = mutableListOf<String>()

    for (trip in trips) {
      if (!carrierIds.contains(trip.carrier)) {
        carrierIds.add(trip.carrier)
      }
    }

    return carrierIds
  }

  /**
   * Returns false only when the file is missing or unreadable. A file that parses to null still
   * returns true and adds nothing.
   */
  fun loadFromCache(context: Context): Boolean {
    val carrierPath = context.applicationContext.cacheDir.toString() + "/carriers/carriers.cache"
    // Only these two exceptions are caught; an IOException raised while reading still reaches the
    // caller.
    try {
      val json : String = FileInputStream(carrierPath).bufferedReader().use { it.readText() }
      val carriersResponse = Gson().fromJson(json, CarriersResponseModel::class.java)
      carriersResponse?.let {
        // The message is only built; nothing writes it out
        "Loading carriers from cache: ${carriersResponse.result.size}"
        // Each carrier is keyed by its own carrier_id and overwrites any entry already in memory
        // with that id.
        for (c in carriersResponse.result) {
          CarrierCache.putCarrier(c.carrier_id, c)
        }
      }
    }
    catch (e: FileNotFoundException) {
      AppLogger.debug(TAG, "No carrier cache file found")
      return false
    }
    catch (e: JsonSyntaxException) {
      AppLogger.debug(TAG, "Unreadable carrier cache file")
      return false
    }
    return true
  }

  fun saveToCache(context: Context, carriersResponse: CarriersResponseModel) {
    // serializeNulls writes null fields out explicitly instead of leaving them out of the JSON.
    val carriersJson = GsonBuilder().serializeNulls().create().toJson(carriersResponse)
    // The message is only built; nothing writes it out
    "Saving updated carriers in cache: ${carriersResponse.result.size}"
    val carrierPath = File(context.applicationContext.cacheDir.toString() + "/carriers/")
    if (!carrierPath.exists()) {
      // A failed mkdirs is only logged, and the writeText call below then throws if the folder
      // still does not exist.
      if (!carrierPath.mkdirs()) {
        Log.e(TAG, "Can't create directory in Cache folder")
      }
    }
    val carrierFile = File(context.applicationContext.cacheDir.toString() + "/carriers/carriers.cache")
    // writeText replaces any existing file and writes it as UTF-8.
    carrierFile.writeText(carriersJson)
  }

  fun preloadCarriers(context: Context) {
    // Get trips from My Trips and extract unique carrier IDs
    val tripDatabase = TripDatabase(context)
    val trips = tripDatabase.allTrips
    val carrierIds = uniqueCarrierIds(trips)

    // The database can be closed here because the async block only needs the ids already read.
    tripDatabase.close()

    if (BuildInfo.isBetaBuild()) {
      AppLogger.debug(TAG, "Number of unique carriers in My Trips: ${carrierIds.size}")
      for (id in carrierIds) {
        AppLogger.debug(TAG, "Carrier in My Trips: $id")
      }
    }

    // Check local cache for carrier
    // Retrieve missing carrier details
    doAsync {
      // Runs off the calling thread, since it may call the client API once for each uncached id.
      val carriers = CarrierLoader.fetchMissingCarriers(context.applicationContext, carrierIds)
      // Saves only when every id produced a model. For example, 3 ids with one failed fetch give 2
      // results and leave the old file untouched. An empty id list also skips the save.
      if (carriers.result.size == carrierIds.size) {
        if (carrierIds.isNotEmpty()) {
          // Save updated carriers
          clearCache(context)
          saveToCache(context, carriers)
          // Reading the file back puts the carriers fetched from the API into CarrierCache, which
          // fetchMissingCarriers does not do itself.
          loadFromCache(context)
        }
      }
    }
  }
}
