// Stand-in for the Facebook SDK's ANR report record (InstrumentData of type AnrReport), under the
// package name the app uses. A report is saved as JSON in AnrFiles.reportDir() and its file is
// removed once it has been sent.
package reports

import org.json.JSONException
import org.json.JSONObject
import java.io.File

class AnrReport private constructor(
    val cause: String?,
    val stackTrace: String?,
    val timestamp: Long?,
    private val file: File?
) : Comparable<AnrReport> {

    fun isValid(): Boolean = stackTrace != null && timestamp != null

    /** Writes the report to its file; an invalid report is not written. */
    fun save() {
        if (!isValid() || file == null) {
            return
        }
        try {
            file.writeText(toString())
        } catch (e: Exception) {
            // A report that cannot be written is dropped, as in the SDK.
        }
    }

    /** The report has reached the server: its file is removed so it is not sent again. */
    fun send() {
        file?.delete()
    }

    /** Newer reports sort first. */
    override fun compareTo(other: AnrReport): Int {
        val mine = timestamp ?: return -1
        val theirs = other.timestamp ?: return 1
        return theirs.compareTo(mine)
    }

    override fun toString(): String {
        val json = JSONObject()
        try {
            json.put("device_os_version", android.os.Build.VERSION.RELEASE)
            json.put("device_model", android.os.Build.MODEL)
            if (cause != null) json.put("reason", cause)
            if (stackTrace != null) json.put("callstack", stackTrace)
            if (timestamp != null) json.put("timestamp", timestamp)
        } catch (e: JSONException) {
            return "{}"
        }
        return json.toString()
    }

    object ErrorReportingInstance {
        /** A new report about the process error named [name] with the stack [st], timed now. */
        @JvmStatic
        fun create(name: String?, st: String): AnrReport {
            val timestamp = System.currentTimeMillis() / 1000
            val file = AnrFiles.reportDir()?.let { File(it, "${AnrFiles.ANR_PREFIX}${System.currentTimeMillis()}.json") }
            return AnrReport(name, st, timestamp, file)
        }

        /** Reads a saved report; an unreadable file gives an invalid report. */
        @JvmStatic
        fun load(file: File): AnrReport {
            return try {
                val json = JSONObject(file.readText())
                AnrReport(
                    json.optString("reason", null),
                    json.optString("callstack", null),
                    if (json.has("timestamp")) json.getLong("timestamp") else null,
                    file
                )
            } catch (e: Exception) {
                AnrReport(null, null, null, file)
            }
        }
    }
}
