/*
 * Logging helpers that all end in the d, i, w or e call of android.util.Log; the many names are
 * aliases that forward to log, info, warn or error. @JvmStatic lets Java call them on AppLogger
 * directly.
 */
package app.util2

import android.util.Log

/**
 * The app's log: a thin wrapper around android.util.Log, under each of the names its callers use.
 */
object AppLogger {

    @JvmStatic
    fun log(tag: String, msg: String?) {
        // Null messages are logged as empty strings.
        Log.d(tag, msg.orEmpty())
    }

    @JvmStatic
    fun d(tag: String, msg: String?) = log(tag, msg)

    @JvmStatic
    fun debug(tag: String, msg: String?) = log(tag, msg)

    @JvmStatic
    fun info(tag: String, msg: String?) {
        Log.i(tag, msg.orEmpty())
    }

    @JvmStatic
    fun logInfo(tag: String, msg: String?) = info(tag, msg)

    @JvmStatic
    fun warn(tag: String, msg: String?) {
        Log.w(tag, msg.orEmpty())
    }

    @JvmStatic
    fun warning(tag: String, msg: String?) = warn(tag, msg)

    @JvmStatic
    fun logWarning(tag: String, msg: String?) = warn(tag, msg)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, msg: String?, throwable: Throwable? = null) {
        Log.e(tag, msg.orEmpty(), throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String, msg: String?, throwable: Throwable? = null) = error(tag, msg, throwable)

    @JvmStatic
    @JvmOverloads
    fun logException(tag: String, msg: String?, throwable: Throwable? = null) = error(tag, msg, throwable)
}
