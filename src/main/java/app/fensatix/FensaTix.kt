/*
 * Records crashes passed to handleCrash once enable has been called. The object that crashed is
 * kept in a weak set so that isMarked can later recognise it. When the Facebook SDK has automatic
 * app event logging on, the throwable also goes to CrashReporter and to CrashData.
 * rethrowOnMainThread returns at once because isEnabled is fixed at false.
 */
package app.fensatix

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import crashreport.CrashData
import crashreport.CrashReporter
import java.util.Collections
import java.util.WeakHashMap

object FensaTix {
    private var enabled = false

    /**
     * Weak keys let marked objects still be garbage collected.
     */
    private val crashedObjects: MutableSet<Any?> =
        Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun handleCrash(t: Throwable?, o: Any) {
        if (!enabled) {
            return
        }
        // Mark this object as crashed
        crashedObjects.add(o)

        // Log the crash
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            CrashReporter.logCrash(t)
            CrashData.ErrorReportingInstance
                .report(t, CrashData.ErrorType.FensaTix)
                .send()
        }
        rethrowOnMainThread(t)
    }

    @JvmStatic
    fun isMarked(o: Any): Boolean {
        return crashedObjects.contains(o)
    }

    @JvmStatic
    fun rethrowOnMainThread(t: Throwable?) {
        if (!isEnabled) {
            return
        }
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // The posted Runnable marks itself through handleCrash, so a repeated run returns
                // early.
                if (isMarked(this)) {
                    return
                }
                try {
                    throw RuntimeException(t)
                } catch (throwable: Throwable) {
                    handleCrash(throwable, this)
                }
            }
        })
    }

    // Always false, so crashes are not rethrown on the main thread
    @JvmStatic
    val isEnabled: Boolean
        get() = false
}
