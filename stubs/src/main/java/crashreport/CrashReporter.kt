// Stand-in for the Facebook SDK's crash analysis (ExceptionAnalyzer), under the package name the
// app uses: it writes the crash to the log.
package crashreport

import android.util.Log

object CrashReporter {
    @JvmStatic
    fun logCrash(t: Throwable?) {
        Log.e("CrashReporter", "Crash caught by the crash shield", t)
    }
}
