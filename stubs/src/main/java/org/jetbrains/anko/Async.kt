// Stand-in for Anko Commons (org.jetbrains.anko:anko-commons), which is not served here.
// It sends nothing. Unlike the SDK stand-ins it does the real work, so there is nothing to
// record: doAsync runs its block on a background pool, uiThread posts to the main looper.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** The receiver of a doAsync block: a weak reference to the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs f with the referent on the main thread: at once when already there, else posted to the
 * main looper. Returns false, running nothing, when the referent is gone. For an Activity that
 * is finishing by the time f would run, f is skipped.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
        runUnlessFinishing(ref, f)
    } else {
        ContextHelper.handler.post { runUnlessFinishing(ref, f) }
    }
    return true
}

private fun <T> runUnlessFinishing(ref: T, f: (T) -> Unit) {
    // Anko's own uiThread has no isFinishing check; only its activityUiThread skips a finishing
    // Activity.
    if (ref is Activity && ref.isFinishing) return
    f(ref)
}

/**
 * Runs task on a background thread with an AnkoAsyncContext for this object. A throwable from
 * the task goes to exceptionHandler (by default its stack trace is printed); the Future then
 * completes normally.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
        }
        Unit
    }
}

/**
 * The same as receiver.doAsync(task = task): for callers that pass the receiver as the first
 * argument (`doAsync(this) { ... }`). Not part of Anko's own API.
 */
fun <T> doAsync(receiver: T, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
    receiver.doAsync(task = task)

internal val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }

internal object BackgroundExecutor {
    private val count = AtomicInteger()
    /**
     * Unlike Anko's replaceable executor, made with the default factory, this fixed pool has
     * daemon threads, which do not keep the JVM running.
     */
    private val executor = Executors.newScheduledThreadPool(
        2 * Runtime.getRuntime().availableProcessors(),
        ThreadFactory { r ->
            Thread(r, "anko-async-" + count.incrementAndGet()).apply { isDaemon = true }
        }
    )

    fun <T> submit(task: () -> T): Future<T> = executor.submit(task)
}

private object ContextHelper {
    val handler = Handler(Looper.getMainLooper())
}
