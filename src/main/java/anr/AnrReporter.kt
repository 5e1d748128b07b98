/*
 * Uploads stored ANR reports and starts ANR detection, once per process. start claims the sending
 * flag, sends reports when automatic app-event logging is enabled, and then starts AnrDetector
 * whether or not anything was sent. sendReports loads every stored report, keeps the valid ones,
 * and orders them with compareReports. It uploads at most five as a JSON array, and onReportsSent
 * handles the server response. Each method returns early when isMarked is set for this class, and
 * hands Throwables to handleCrash.
 */
package anr

import app.fensatix.FensaTix
import com.facebook.FacebookSdk
import com.facebook.internal.Utility
import reports.AnrFiles
import reports.AnrReport
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException

object AnrReporter {
    /**
     * getAndSet(true) returns the previous value, so only the first start gets past it. Nothing
     * shown here resets the flag, so later calls return at once and never schedule a second
     * detector task.
     */
    private val sending = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun start() {
        if (FensaTix.isMarked(AnrReporter::class.java)) {
            return
        }

        try {
            if (sending.getAndSet(true)) {
                return
            }

            // Auto-logging only gates the upload; detection below still starts when it is off.
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendReports()
            }

            //收集 ANR 报告.
            AnrDetector.start()
        } catch (e: Throwable) {
            FensaTix.handleCrash(e, AnrReporter::class.java)
        }
    }

    @JvmStatic
    fun sendReports() {
        if (FensaTix.isMarked(AnrReporter::class.java)) {
            return
        }

        try {
            // When data processing is restricted, no report files are read or uploaded.
            if (Utility.isDataProcessingRestricted()) {
                return
            }

            //仓库中所有的 ANR 报告
            val reports: List<AnrReport> = AnrFiles.listReportFiles()
                .map { AnrReport.ErrorReportingInstance.load(it) }

            //过滤后的 ANR 报告.
            val validReports = ArrayList(reports.filter { it.isValid() })

            //ANR 报告排序
            validReports.sortWith { file1, file2 -> compareReports(file1, file2) }

            //取前5条
            val reportsToSend = JSONArray()
            // Caps the batch at five. For example, 8 valid reports send indices 0 to 4 and 3 send
            // 0 to 2. With none, an empty array is still uploaded.
            for (i in 0 until min(validReports.size, 5)) {
                reportsToSend.put(validReports[i])
            }

            //发送
            AnrFiles.upload("anr_reports", reportsToSend) { response ->
                onReportsSent(validReports, response)
            }
        } catch (e: Throwable) {
            FensaTix.handleCrash(e, AnrReporter::class.java)
        }
    }

    /**
     * Returns 0 when marked or when compareTo throws, treating the pair as equal so the sort can
     * finish instead of aborting the upload.
     */
    private fun compareReports(first: AnrReport, second: AnrReport): Int {
        if (FensaTix.isMarked(AnrReporter::class.java)) {
            return 0
        }

        return try {
            first.compareTo(second)
        } catch (e: Throwable) {
            FensaTix.handleCrash(e, AnrReporter::class.java)
            0
        }
    }

    /**
     * Runs as the upload callback with the full filtered and sorted list.
     */
    private fun onReportsSent(validReports: List<AnrReport>, response: com.facebook.GraphResponse) {
        if (FensaTix.isMarked(AnrReporter::class.java)) {
            return
        }

        try {
            try {
                // send() runs only when the error is null and the data's success flag is true; a missing
                // success key throws JSONException, which is ignored.
                if (response.error == null) {
                    val data = response.jsonObject
                    if (data?.getBoolean("success") == true) {
                        validReports.forEach { it.send() }
                    }
                }
            } catch (e: JSONException) {
                // Ignore
            }
        } catch (e: Throwable) {
            // Any non-JSON Throwable from reading the response or from send() ends up here.
            FensaTix.handleCrash(e, AnrReporter::class.java)
        }
    }
}
