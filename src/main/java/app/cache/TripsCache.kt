/*
 * Persists the trips response as JSON in one file inside a "mytrips" folder under the app cache
 * directory. readCache parses that file back with Gson, writeCache serializes the response with
 * nulls included and overwrites the file, and clearCache deletes the files in the folder.
 * updateCacheAsync runs clearCache and then writeCache on one background thread, so the folder
 * ends up holding only the new file. Nothing here coordinates two overlapping calls.
 */
package app.cache

import android.content.Context
import android.util.Log
import app.util2.AppLogger
import app.util2.BuildInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.dalratro.dalratro.model.tix.trips.TripsResponseModel
import org.jetbrains.anko.doAsync
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

object TripsCache {

    private val TAG: String = javaClass.simpleName

    //=============================================================================================
    // Public functions
    //=============================================================================================
    fun clearCache(context: Context) {
        if (BuildInfo.isBetaBuild()) {
            AppLogger.log(TAG, "Clearing TixMyTripsCache")
        }
        val path = context.applicationContext.cacheDir.path + "/mytrips/"
        val mytripsDir = File(path)
        if (!mytripsDir.exists()) {
            return
        }
        val cacheFiles = mytripsDir.listFiles()
        // Only the entries directly in the folder are deleted; the folder itself stays, so a later
        // writeCache finds it in place.
        for (cacheFile in cacheFiles) {
            cacheFile.delete()
        }
    }

    //=============================================================================================
    // Helper functions
    //=============================================================================================
    fun readCache(context: Context): TripsResponseModel? {
        var tixTripsResponse: TripsResponseModel? = null
        val filename = context.applicationContext.cacheDir.toString() + "/mytrips/tixmytrips.cache"

        // A missing file or malformed JSON is caught, and null is returned then. Gson also returns
        // null for an empty file.
        try {
            // use closes the reader even if readText throws.
            val contents = FileInputStream(filename).bufferedReader().use { it.readText() }
            // Null fields written by writeCache's serializeNulls are read back as null by this
            // default Gson.
            tixTripsResponse = Gson().fromJson(contents, TripsResponseModel::class.java)
        } catch (e: FileNotFoundException) {
            AppLogger.log(TAG, "No tixmytrips cache file found")
        } catch (e: JsonSyntaxException) {
            AppLogger.log(TAG, "Unreadable tixmytrips cache file")
        }
        return tixTripsResponse
    }

    fun writeCache(context: Context, tixTripsResponse: TripsResponseModel) {
        val json = GsonBuilder().serializeNulls().create().toJson(tixTripsResponse)
        AppLogger.log(TAG, "Saving updated tixmytrips in cache")
        val mytripsDir = File(context.applicationContext.cacheDir.toString() + "/mytrips/")

        // Check folder
        if (!mytripsDir.exists()) {
            // A failed mkdirs is only logged. The writeText below then has no parent folder and
            // throws.
            if (!mytripsDir.mkdirs()) {
                Log.e(TAG, "Can't create directory in Cache folder")
            }
        }

        val filename = context.applicationContext.cacheDir.toString() + "/mytrips/tixmytrips.cache"
        val tixCacheFile = File(filename)
        // writeText replaces the whole file content, with UTF-8 as its default charset.
        tixCacheFile.writeText(json)

    }

    fun updateCacheAsync(context: Context, tixTripsResponse: TripsResponseModel) {
        if (BuildInfo.isBetaBuild()) {
            AppLogger.log(TAG, "Updating TixMyTripsCache")
        }

        // Run on a background thread
        doAsync {
            // Both steps run in the same background block, so the clear always finishes before the
            // write begins.
            clearCache(context)
            writeCache(context, tixTripsResponse)
        }
    }
}
