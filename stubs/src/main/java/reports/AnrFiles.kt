// Stand-in for the Facebook SDK's ANR report storage and upload (InstrumentUtility), under the
// package name the app uses. Reports are JSON files in <cache>/instrument; the upload goes
// through GraphRequest like the SDK's.
package reports

import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import org.json.JSONArray
import java.io.File

object AnrFiles {
    internal const val REPORT_DIR = "instrument"
    internal const val ANR_PREFIX = "anr_log_"
    internal const val CRASH_PREFIX = "crash_log_"

    /**
     * The folder that holds the saved reports, made on first use; null when it cannot be had (for
     * example before the SDK is initialized), as in the SDK.
     */
    @JvmStatic
    fun reportDir(): File? {
        return try {
            val dir = File(FacebookSdk.getApplicationContext().cacheDir, REPORT_DIR)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            dir
        } catch (e: Exception) {
            null
        }
    }

    /** The thread's stack, one frame a string, as a JSON array. */
    @JvmStatic
    fun getStackTrace(thread: Thread): String {
        val frames = JSONArray()
        for (element in thread.stackTrace) {
            frames.put(element.toString())
        }
        return frames.toString()
    }

    /** True while the thread waits (on a lock, a sleep or a wait) instead of running. */
    @JvmStatic
    fun isBlocked(thread: Thread): Boolean {
        return when (thread.state) {
            Thread.State.BLOCKED, Thread.State.WAITING, Thread.State.TIMED_WAITING -> true
            else -> false
        }
    }

    /** The saved ANR reports, oldest name first. */
    @JvmStatic
    fun listReportFiles(): Array<File> {
        val files = reportDir()?.listFiles { file ->
            file.name.startsWith(ANR_PREFIX) && file.name.endsWith(".json")
        } ?: return emptyArray()
        files.sortBy { it.name }
        return files
    }

    /** Posts the reports under the given key to the app's instruments edge ("app" names the current app). */
    @JvmStatic
    fun upload(key: String, reports: JSONArray, callback: (GraphResponse) -> Unit) {
        val params = Bundle()
        params.putString(key, reports.toString())
        GraphRequest(null, "app/instruments", params, HttpMethod.POST,
            GraphRequest.Callback { response -> callback(response) }).executeAsync()
    }
}
