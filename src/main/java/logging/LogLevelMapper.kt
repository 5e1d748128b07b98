/*
 * Compares a record's level number with the standard java.util.logging thresholds, highest first.
 */
package logging

import android.util.Log
import java.util.logging.Level
import java.util.logging.LogRecord

/**
 * Maps a java.util.logging level to an android.util.Log priority: SEVERE is ERROR, WARNING is
 * WARN, INFO is INFO, CONFIG is DEBUG and FINE, FINER and FINEST are VERBOSE.
 */
object LogLevelMapper {
    @JvmStatic
    fun toLevel(record: LogRecord): Int {
        // A record with no level counts as INFO.
        val level = record.level?.intValue() ?: Level.INFO.intValue()
        return when {
            level >= Level.SEVERE.intValue() -> Log.ERROR
            level >= Level.WARNING.intValue() -> Log.WARN
            level >= Level.INFO.intValue() -> Log.INFO
            // A custom level between two standard ones falls to the lower band: 850 lies between
            // INFO (800) and WARNING (900), so it becomes Log.INFO.
            level >= Level.CONFIG.intValue() -> Log.DEBUG
            else -> Log.VERBOSE
        }
    }
}
