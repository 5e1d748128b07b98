// Stand-in for the Facebook SDK's crash record (InstrumentData of type CrashShield), under the
// package name the app uses. send() keeps the record as a JSON file beside the ANR reports.
package crashreport

import org.json.JSONArray
import org.json.JSONObject
import reports.AnrFiles
import java.io.File

class CrashData private constructor(
    val type: ErrorType,
    val cause: String?,
    val stackTrace: String?,
    val timestamp: Long
) {
    enum class ErrorType { CrashReport, CrashShield, FensaTix }

    /** Keeps the record for the next upload; it is dropped when it cannot be written. */
    fun send() {
        val dir = AnrFiles.reportDir() ?: return
        try {
            File(dir, "${AnrFiles.CRASH_PREFIX}${System.currentTimeMillis()}.json").writeText(toString())
        } catch (e: Exception) {
            // dropped, as in the SDK
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        json.put("type", type.name)
        if (cause != null) json.put("reason", cause)
        if (stackTrace != null) json.put("callstack", stackTrace)
        json.put("timestamp", timestamp)
        return json.toString()
    }

    object ErrorReportingInstance {
        @JvmStatic
        fun report(t: Throwable?, type: ErrorType): CrashData {
            val frames = JSONArray()
            var cause: Throwable? = t
            while (cause != null) {
                for (element in cause.stackTrace) {
                    frames.put(element.toString())
                }
                cause = if (cause.cause === cause) null else cause.cause
            }
            return CrashData(type, t?.toString(), frames.toString(), System.currentTimeMillis() / 1000)
        }
    }
}
