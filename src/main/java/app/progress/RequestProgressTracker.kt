package app.progress

import android.os.Handler
import com.facebook.FacebookSdk
import com.facebook.GraphRequest

/**
 * Helper class to monitor and report progress of a request.
 *
 * @param handler a [Handler] which will notify the callback of progress
 * @param request the request being processed.
 */
class RequestProgressTracker(private val handler: Handler?, private val request: GraphRequest) {

    /**
     * Read once at construction, so later changes to the SDK threshold do not affect this tracker.
     */
    private val progressThreshold: Long = FacebookSdk.getOnProgressThreshold()
    private var progress: Long = 0
    private var lastReportedProgress: Long = 0
    private var expectedTotal: Long = 0

    /**
     * Add to the amount processed so far.
     *
     * @param amount Amount to increment by
     */
    fun addProgress(amount: Long) {
        progress += amount
        // Reports after at least one threshold's worth of new progress, or once the expected total
        // is reached. With threshold 100 and 200 last reported, adding up to 300 triggers a
        // report.
        if (progress >= lastReportedProgress + progressThreshold ||
            progress >= expectedTotal) {
            reportProgress()
        }
    }

    /** Add to the expected total amount to be processed. */
    fun addExpectedTotal(amount: Long) {
        expectedTotal += amount
    }

    /** Notifies the request's progress callback, on the handler if one was given. */
    fun reportProgress() {
        if (progress > lastReportedProgress) {
            val callback = request.callback
            if (expectedTotal > 0 && callback is GraphRequest.OnProgressCallback) {
                // Copied so a posted notification carries the values from this moment, not later
                // increments.
                val currentProgress = progress
                val currentExpectedTotal = expectedTotal
                if (handler == null) {
                    callback.onProgress(currentProgress, currentExpectedTotal)
                } else {
                    handler.post { notifyProgress(callback, currentProgress, currentExpectedTotal) }
                }
                // Advanced only when a callback actually ran or was posted.
                lastReportedProgress = progress
            }
        }
    }

    companion object {
        private fun notifyProgress(callback: GraphRequest.Callback, current: Long, max: Long) {
            (callback as GraphRequest.OnProgressCallback).onProgress(current, max)
        }
    }
}
