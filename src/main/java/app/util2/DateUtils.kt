/*
 * Converts between Calendar objects, "yyyy-MM-dd" strings and UTC epoch seconds, and formats
 * durations. formatDate and parseDate are each other's round trip, and daysBetween passes both
 * ends through them to drop the time of day. The offset formatters shift the UTC instant by the
 * place's hours and print in UTC, which gives that place's wall clock without a named time zone.
 */
package app.util2

import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Date helpers. Dates travel between screens and the server as "yyyy-MM-dd" strings.
 */
object DateUtils {

    private const val DATE_PATTERN = "yyyy-MM-dd"

    /**
     * SimpleDateFormat keeps mutable state, so a fresh one is built for each call and no instance
     * is shared between threads.
     */
    private fun dateFormat(): SimpleDateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US)

    /** "yyyy-MM-dd" in the calendar's own time zone; "" for no date. */
    @JvmStatic
    fun formatDate(calendar: Calendar?): String {
        if (calendar == null) {
            return ""
        }
        // Printing in the calendar's own zone keeps its day. For example, 01:00 in UTC+2 printed
        // in UTC would show the previous day.
        return dateFormat().apply { timeZone = calendar.timeZone }.format(calendar.time)
    }

    /** Midnight of a "yyyy-MM-dd" date, local time; today when the text is missing or malformed. */
    @JvmStatic
    fun parseDate(date: String?): Calendar {
        val calendar = Calendar.getInstance()
        if (date.isNullOrEmpty()) {
            return calendar
        }
        try {
            // The parser runs in the device zone, so the result is local midnight of that day. On
            // a ParseException the calendar keeps the current time of day.
            dateFormat().parse(date)?.let { calendar.time = it }
        } catch (e: ParseException) {
            AppLogger.error("DateUtils", "Unparseable date: $date", e)
        }
        return calendar
    }

    /** The first Sunday after [date] (a week later when it is a Sunday). */
    @JvmStatic
    fun advanceToSunday(date: Calendar): Calendar {
        // Working on a clone leaves the caller's calendar unchanged.
        val sunday = date.clone() as Calendar
        do {
            sunday.add(Calendar.DAY_OF_MONTH, 1)
        } while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
        return sunday
    }

    /** Whole calendar days from [from] to [to] (negative when [to] is earlier). */
    @JvmStatic
    fun daysBetween(from: Calendar, to: Calendar): Long {
        // Round-tripping through the date string drops the time of day, so 23:00 on the 1st to
        // 01:00 on the 2nd counts as 1 day, not 0.
        val start = parseDate(formatDate(from))
        val end = parseDate(formatDate(to))
        // Across a daylight-saving change, a midnight-to-midnight span can last 23 hours, which
        // toDays would truncate to 0. Adding the difference of the two DST offsets restores the
        // full 24 hours.
        val offsetMillis = end.get(Calendar.DST_OFFSET) - start.get(Calendar.DST_OFFSET)
        return TimeUnit.MILLISECONDS.toDays(end.timeInMillis - start.timeInMillis + offsetMillis)
    }

    /** The local "yyyy-MM-dd" date of a UTC time in seconds at a place [offsetHours] from UTC. */
    @JvmStatic
    fun formatDateWithOffset(utcSeconds: Long, offsetHours: Double): String {
        // For example, 0 seconds at offset 5.5 becomes 19800000 ms, which prints in UTC as the
        // local date "1970-01-01". The shift is done in Double, so half-hour offsets survive.
        val localMillis = ((utcSeconds + offsetHours * 3600.0) * 1000.0).toLong()
        return dateFormat().apply { timeZone = TimeZone.getTimeZone("UTC") }.format(localMillis)
    }

    /** A UTC time in seconds shown in [pattern] as the wall-clock time at that offset (hours). */
    @JvmStatic
    fun formatWithOffset(pattern: String, locale: Locale, utcSeconds: Long, offsetHours: Double): String {
        val format = SimpleDateFormat(pattern, locale)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(((utcSeconds + offsetHours * 3600).toLong()) * 1000))
    }

    /** A duration in hours as "2h 05m" ("45m" under an hour). */
    @JvmStatic
    fun formatHoursDecimal(hours: Double): String {
        // Rounding to whole minutes first keeps both parts consistent. For example, 2.09 hours is
        // 125.4 minutes, rounded to 125, which gives "2h 05m".
        val totalMinutes = Math.round(hours * 60.0)
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return if (h > 0) String.format(Locale.US, "%dh %02dm", h, m) else String.format(Locale.US, "%dm", m)
    }

    /**
     * Widens to Double, so both variants round the same way.
     */
    @JvmStatic
    fun formatHoursDecimal(hours: Float): String = formatHoursDecimal(hours.toDouble())

    /** The wait between arriving with [arriving] and leaving with [departing]. */
    @JvmStatic
    fun formatLayover(arriving: MultiTripModel, departing: MultiTripModel): String =
            formatHoursDecimal((departing.depart_datetime_utc - arriving.arrive_datetime_utc) / 3600.0)

    /** Writes the locale's morning/afternoon markers ("a.m.", "p. m.", "AM") as "AM"/"PM". */
    @JvmStatic
    fun normalizeMeridiem(time: String): String =
            time.replace(Regex("(?i)a\\.?\\s?m\\.?"), "AM").replace(Regex("(?i)p\\.?\\s?m\\.?"), "PM")
}
