/*
 * Checks that a main-thread stall the system reports as not responding is saved as a report file.
 * A shadow of ActivityManager plays the system: each call to getProcessesInErrorState adds one to
 * asked, and while notResponding is set it returns a not-responding entry for this process. The
 * test starts the search screen, waits for a first poll to show the detector is running, sets the
 * flag and checks the cache directory for up to five seconds. Both flags are volatile companion
 * fields, so the detector's thread sees the test thread's writes.
 */
package com.dalratro.dalratro.infra

import android.app.ActivityManager
import android.os.Process
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnrReportingTest.NotRespondingActivityManager::class])
class AnrReportingTest {

    /** The system's view of this process: not responding while [notResponding] is set. */
    @Implements(ActivityManager::class)
    class NotRespondingActivityManager : ShadowActivityManager() {
        @Implementation
        protected fun getProcessesInErrorState(): List<ActivityManager.ProcessErrorStateInfo>? {
            // Counted on every call so the test can tell the detector has polled.
            asked++
            return if (!notResponding) null else listOf(ActivityManager.ProcessErrorStateInfo().apply {
                condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                // This process's own uid, so the entry is about this app.
                uid = Process.myUid()
                shortMsg = "Input dispatching timed out"
            })
        }
    }

    @Test
    fun blockedMainThreadIsSavedAsAnAnrReport() {
        val server = TestBackend.start()
        try {
            // Launching an activity brings up the app, and with it the detector.
            Robolectric.buildActivity(SearchActivityKt::class.java).setup()
            val app = RuntimeEnvironment.getApplication()
            val reports = File(app.cacheDir, "instrument")
            // The detector started with the program polls the system every 500 ms.
            app.getSystemService(ActivityManager::class.java)
            // Waiting for asked to pass this value shows that a poll happened after this point.
            val polled = asked
            TestBackend.waitUntil { asked > polled }

            // The main thread blocks while the system reports the app as not responding.
            notResponding = true
            val end = System.currentTimeMillis() + 5_000
            // Checked every 100 ms and capped at five seconds, so a missing report fails below
            // instead of hanging.
            while (reports.listFiles().isNullOrEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
            notResponding = false

            // single() requires exactly one file with the anr_log_ prefix.
            val report = reports.listFiles()!!.single { it.name.startsWith("anr_log_") }.readText()
            // The report must hold the system's message and this test method's name, which is on
            // the stack of the waiting thread.
            assertTrue(report, report.contains("Input dispatching timed out") && report.contains("blockedMainThreadIsSavedAsAnAnrReport"))
        } finally {
            // Reset again so a failure cannot leave the shadow reporting not responding for later
            // tests.
            notResponding = false
            server.stop()
        }
    }

    companion object {
        @Volatile
        var notResponding = false

        @Volatile
        var asked = 0
    }
}
