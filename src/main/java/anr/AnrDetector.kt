/*
 * Polls every 500 ms on one scheduled background thread for processes of this app that Android
 * reports as not responding, and saves an ANR report for each one it finds. start schedules
 * pollTask, which runs poll. poll gets the ActivityManager from the Facebook SDK application
 * context and passes it to checkProcessErrors. lastReport is the state shared across polls: it
 * holds the last saved stack, so a main thread that stays stuck is saved once rather than on every
 * poll. Every entry point first returns early when isMarked is set for this class, and routes
 * unexpected Throwables to handleCrash.
 */
package anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import app.fensatix.FensaTix
import com.facebook.FacebookSdk
import reports.AnrFiles
import reports.AnrReport
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * 定期检测主线程是否ANR.如果检测到ANR，则生成ANR报告.
 */
internal object AnrDetector {

    /**
     * Uid of the running process; checkProcessErrors uses it to ignore error entries that belong
     * to other apps.
     */
    private val uid = Process.myUid()
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Compared against each new main-thread stack. A stack equal to the last saved one is skipped,
     * so one long freeze sampled across many polls yields one report.
     */
    private var lastReport = ""

    private fun poll() {
        // When this class is marked, polling becomes a no-op; the same guard opens every method
        // here.
        if (FensaTix.isMarked(AnrDetector::class.java)) {
            return
        }

        // Ordinary Exceptions, for example from a missing context or service, are dropped silently
        // so the next poll can retry; only non-Exception Throwables such as Errors reach
        // handleCrash.
        try {
            val context = FacebookSdk.getApplicationContext()
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            checkProcessErrors(activityManager)
        } catch (e: Exception) {
            // Ignore any exceptions
        } catch (e: Throwable) {
            FensaTix.handleCrash(e, AnrDetector::class.java)
        }
    }

    @JvmStatic
    fun checkProcessErrors(am: ActivityManager?) {
        if (FensaTix.isMarked(AnrDetector::class.java)) {
            return
        }

        try {
            // Android returns null here when no process is in an error state, so the null check is
            // the common quiet path.
            val processesInErrorState = am?.processesInErrorState
            if (processesInErrorState != null) {
                for (proc in processesInErrorState) {
                    // Only NOT_RESPONDING entries with our uid go on; for example, a CRASHED entry
                    // or another app's ANR is skipped.
                    if (proc.condition != ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING ||
                        proc.uid != uid
                    ) {
                        continue
                    }

                    // ANR detected!! Collect stacktrace.
                    val thread = Looper.getMainLooper().thread
                    // The stack is taken from the main looper's thread, not from this polling
                    // thread, because the main thread is the one that is blocked.
                    val st: String = AnrFiles.getStackTrace(thread)

                    // 与上一次的报告不一致 并且 仍处于阻塞状态，则保存报告
                    if (st != lastReport && AnrFiles.isBlocked(thread)) {
                        lastReport = st
                        val name = proc.shortMsg
                        // The process's short error message becomes the report name, paired with
                        // the captured stack.
                        val report = AnrReport.ErrorReportingInstance.create(name, st)
                        report.save()
                    }
                }
            }
        } catch (e: Throwable) {
            FensaTix.handleCrash(e, AnrDetector::class.java)
        }
    }

    private val pollTask: Runnable = Runnable { poll() }

    @JvmStatic
    fun start() {
        if (FensaTix.isMarked(AnrDetector::class.java)) {
            return
        }

        // Initial delay 0 means the first poll runs at once. The single-thread executor never
        // overlaps polls, so lastReport is not touched by two polls at the same time.
        try {
            // Collect ANR report every 500ms
            executor.scheduleAtFixedRate(pollTask, 0, 500, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            FensaTix.handleCrash(e, AnrDetector::class.java)
        }
    }
}
