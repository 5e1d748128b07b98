/*
 * Gives a UTC timestamp format with milliseconds, plus three EventLogger shortcuts that pass the
 * fixed codes 35, 38 and 37 to log. By default they pass no throwable and empty attributes.
 */
package app.logging

import app.logging.EventLogger
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Returns a new instance on each call; SimpleDateFormat is not thread-safe, so callers should not
 * share one across threads.
 */
fun createUtcDateFormat(): SimpleDateFormat {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    // The 'Z' is a literal, so the zone must be UTC for it to be true.
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat
}

fun EventLogger.logCode35(
        message: String,
        throwable: Throwable? = null,
        attributes: Map<String, Any> = mapOf()
) {
    log(35, message, throwable, attributes);
}

fun EventLogger.logCode38(
        message: String,
        throwable: Throwable? = null,
        attributes: Map<String, Any> = mapOf()
) {
    log(38, message, throwable, attributes);
}

fun EventLogger.logCode37(
        message: String,
        throwable: Throwable? = null,
        attributes: Map<String, Any> = mapOf()
) {
    log(37, message, throwable, attributes);
}
