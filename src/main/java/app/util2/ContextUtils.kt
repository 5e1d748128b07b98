/*
 * Groups stateless device and UI helpers. It turns trip data into a prefilled calendar intent and
 * limits the update check to once per day through a stored date. It also converts and classifies
 * screen density, reads the locale, Wi-Fi security flags, connection type and operator name from
 * system services, and opens map directions or locations. Both trip entry points end in
 * launchCalendarEdit. addTripAsync first fetches both stations off the main thread, then returns
 * to the UI thread before it touches the activity. Most system service lookups go through the
 * application context rather than the caller's context.
 */
package app.util2

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.cache.CarrierCache
import prefs.PreferencesProvider
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.tix.trips.TripsModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import trips.Trip
import com.github.javiersantos.appupdater.AppUpdater
import java.util.Calendar
import java.util.Locale

object ContextUtils {

    private val TAG = ContextUtils::class.java!!.getSimpleName()

    /**
     * Builds an ACTION_EDIT intent for a calendar event item and starts it on the activity. Times
     * are epoch milliseconds. Begin and end zones are passed separately, so a trip that crosses
     * zones keeps both. Unlike the map helpers below, startActivity is not wrapped, so an
     * ActivityNotFoundException reaches the caller.
     */
    private fun launchCalendarEdit(activity: Activity, tripDetails: String,
                                   tripLocation: String, tripNotes: String,
                                   beginTime: Long, endTime: Long,
                                   beginTimeZone: String, endTimeZone: String) {
        val intent = Intent(Intent.ACTION_EDIT)
        intent.setType("vnd.android.cursor.item/event")
        intent.putExtra("title", tripDetails)
        intent.putExtra("eventLocation", tripLocation)
        intent.putExtra("description", tripNotes)
        intent.putExtra("beginTime", beginTime)
        intent.putExtra("endTime", endTime)
        intent.putExtra("eventTimezone", beginTimeZone)
        intent.putExtra("eventEndTimezone", endTimeZone)
        activity.startActivity(intent)
    }

    /**
     * Works synchronously because the TripsModel already holds both stations. The title fills the
     * quaridex_title format with the departure and arrival cities, then appends the carrier in
     * parentheses; carrier C adds " (C)".
     */
    fun addTripToCalendar(context: Activity, trip: TripsModel) {

        val tripDetails = StringBuilder().apply {
            append(context.getString(R.string.quaridex_title).format(trip.departStation.address?.city, trip.arriveStation.address?.city))
            append(" (" + trip.carrierName + ")")
        }.toString()

        // The event location is the departure station's address only. A null address part is
        // appended as the text "null", because StringBuilder.append of a null String? writes that
        // word.
        val address = StringBuilder().apply {
            append(trip.departStation.address?.street1)
            append(", ")
            append(trip.departStation.address?.city)
            append(", ")
            append(trip.departStation.address?.state)
            append(", ")
            append(trip.departStation.address?.postal)
            append(" , ")
            append(trip.departStation.address?.country)
        }.toString()


        // The model's UTC times are in seconds, while the calendar extras take milliseconds, so
        // 1700000000 becomes 1700000000000.
        val start = trip.departDateTimeUTC * 1000
        val end = trip.arriveDateTimeUTC * 1000

        // The app name goes in as the event description.
        launchCalendarEdit(context, tripDetails, address, context.getString(R.string.app_name), start, end, trip.departTimezone, trip.arriveTimezone)
    }

    /**
     * Handles a Trip that carries only station ids. Both getStation calls run on an Anko
     * background thread and their results are used directly. The toast or calendar intent then
     * runs in uiThread, since both need the main thread.
     */
    fun addTripAsync(activity: Activity, trip: Trip) {
        doAsync {
            // Background thread
            val from = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getStation(trip.departStationId)
            val to = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getStation(trip.arriveStationId)
            uiThread {
                // UI thread
                if (from == null || to == null) {
                    val msg = activity.getString(R.string.error_generic_message)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).apply { show() }
                } else {
                    // Uses the same title and address layout as addTripToCalendar, built from the
                    // fetched station results.
                    val title = activity.getString(R.string.quaridex_title).format(from.result.address.city, to.result.address.city)
                    val carrierName = CarrierCache.getCarrierName(trip.carrier)
                    // Each station's timezone.local becomes an event zone. departTime and
                    // arriveTime are converted to Long before seconds are scaled to milliseconds.
                    launchCalendarEdit(activity,
                            "$title ($carrierName)",
                            "${from.result.address.street1}, ${from.result.address.city}, ${from.result.address.state}, ${from.result.address.postal} , ${from.result.address.country}",
                            activity.getString(R.string.app_name),
                            trip.departTime.toLong() * 1000,
                            trip.arriveTime.toLong() * 1000,
                            from.result.timezone.local,
                            to.result.timezone.local
                    )
                }
            }
        }
    }

    /**
     * Starts AppUpdater at most once per calendar day. It compares today's date, as formatted by
     * DateUtils, with the date stored in a dedicated preferences file. Before any check, the
     * stored value is the default "not_set".
     */
    fun checkForUpdate(context: Context) {
        val SHARED_PREFS_FILE_NAME = "Dalratro_version"
        val wPrefs = PreferencesProvider.getPreferences(context, SHARED_PREFS_FILE_NAME)
        val todaysDate = DateUtils.formatDate(Calendar.getInstance())
        val lastDateChecked = wPrefs.getString("last_version_check", "not_set")

        StringBuilder().apply {
            append("Checking Google Play for new version (Today: ")
            append(todaysDate)
            append(" | last checked: ")
            append(lastDateChecked)
            append(")")
        }.toString()

        // This is a plain string comparison, so any change in the formatted date triggers another
        // check, including a change in DateUtils' format.
        if (!lastDateChecked.equals(todaysDate)) {
            AppUpdater(context).start()
            // The date is stored right after start() returns, whatever the check later finds.
            // apply() writes asynchronously.
            val editor = wPrefs.edit()
            editor.putString("last_version_check", todaysDate)
            editor.apply()
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at density
     * 1.5 gives 15.5, so 15; at 2.625 it gives 26.75, so 26.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        // Get the screen's density scale
        val scale = context.getResources().getDisplayMetrics().density
        // Convert the dps to pixels, based on density scale
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Tests thresholds from highest down, so the first one met wins. 2.625 returns "xhdpi", 1.33
     * returns "mdpi", and anything under 1 returns "ldpi".
     */
    fun getDensityBucket(context: Context): String {
        val dpi = context.resources.displayMetrics.density.toDouble()
        if (dpi >= 4) {
            return "xxxhdpi"
        } else if (dpi >= 3) {
            return "xxhdpi"
        } else if (dpi >= 2) {
            return "xhdpi"
        } else if (dpi >= 1.5) {
            return "hdpi"
        } else if (dpi >= 1) {
            return "mdpi"
        } else {
            return "ldpi"
        }
    }

    /**
     * From API 24 the configuration holds a locale list, and its first, highest-priority entry is
     * used. Older releases expose a single, deprecated locale field.
     */
    fun getLocale(context: Context): Locale {
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.getResources().getConfiguration().getLocales().get(0)
        } else{
            context.getResources().getConfiguration().locale
        }
        return locale
    }

    /**
     * Falls back to "us" when the locale has no country, as with a language-only locale. This
     * fallback is lower case, while Locale country codes are upper case, such as "US".
     */
    fun getCountryCode(context: Context): String {
        if (getLocale(context).country.isNotEmpty())
        {
            return getLocale(context).country
        }
        return "us"
    }

    fun getLanguageTag(context: Context): String {
        return getLocale(context).toLanguageTag()
    }

    /**
     * Returns the capabilities string of the scan result whose SSID matches the connected network.
     * It returns an empty string when location permission is missing on API 23+, when scan results
     * are null, or when nothing matches.
     */
    fun getWifiCapabilities(context: Context): String {
        var caps = ""
        val ctxt = context.getApplicationContext()
        val wm = ctxt.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // From API 23, scan results need fine or coarse location permission, so the method gives
        // up only when both are denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return caps
        }
        val wifiList: List<ScanResult> = wm.getScanResults() ?: return caps
        var connectedSSID = ""
        val info = wm.connectionInfo
        if (info != null && !TextUtils.isEmpty(info.ssid)) {
            connectedSSID = info.ssid
            // WifiInfo wraps a UTF-8 SSID in double quotes, but ScanResult.SSID is bare, so the
            // outer quotes are removed before comparing.
            val squote = Regex("^\"|\"$")
            connectedSSID = squote.replace(connectedSSID, "")
        }
        for (scanResult in wifiList) {
            // The first match wins: when several access points share the SSID, the capabilities of
            // the earliest one in the scan list are returned.
            if (connectedSSID == scanResult.SSID) {
                caps = scanResult.capabilities
                break
            }
        }
        return caps
    }

    /**
     * Returns "WIFI", a mobile generation derived from the subtype, "Unknown?" for other connected
     * types, or "Not Connected". An unlisted mobile subtype returns its number; NR, for example,
     * gives "Unknown? (20)".
     */
    fun getNetworkType(context: Context): String {
        val manager = context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        if (info != null && info.isConnected) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI"
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                when (info.getSubtype()) {
                    TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_IDEN -> return "2G"
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> return "3G"
                    TelephonyManager.NETWORK_TYPE_LTE -> return "4G"
                    else -> return "Unknown? (" + info.getSubtype() + ")"
                }
            }
            return "Unknown?"
        }
        return "Not Connected"
    }

    /**
     * A null context returns an empty string. Otherwise this returns TelephonyManager's registered
     * network operator name.
     */
    fun getCarrierName(context: Context?): String {
        if (context == null)
        {
            return ""
        }
        var carrierName = ""
        val ctxt = context.getApplicationContext()
        val tm = ctxt.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        carrierName = tm.networkOperatorName
        return carrierName
    }

    /**
     * Hiding the keyboard needs the window token of a focused view. When nothing has focus, the
     * call is skipped and the keyboard is left as it is.
     */
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus

        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Tests for the Maps package by asking PackageManager for its ApplicationInfo;
     * NameNotFoundException means it is not installed.
     */
    fun isMapsInstalled(context: Context): Boolean {
        try {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }

    /**
     * A null context or no active network counts as offline. A network counts only when it is
     * connected, not merely connecting.
     */
    fun isNetworkConnected(context: Context?): Boolean {
        if (context == null)
        {
            return false
        }
        val ctxt = context.getApplicationContext()
        val cm = ctxt.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * Formats with Locale.ENGLISH so coordinates always use a decimal dot; a German default would
     * write 52,5 and break the comma-separated pair. %f keeps six decimals, so 52.5 becomes
     * 52.500000. Labels are inserted without URL encoding.
     */
    fun openMapsDirections(context: Context, lat1: Double, long1: Double, sourceLocation: String, lat2: Double, long2: Double, destinationLocation: String) {
        val uri = java.lang.String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f(%s)", lat1, long1, sourceLocation, lat2, long2, destinationLocation)
        val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
        // When Maps is installed, the intent is pinned to its activity. Otherwise any handler for
        // the URL may open it, and a missing handler is only logged.
        if (isMapsInstalled(context)) {
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLogger.error("Utility", "Exception", e)
        }

    }

    fun openMapsLocation(context: Context, station: Double, stationLong: Double, label: String) {
        // Same approach as openMapsDirections for a single labelled point, with the same locale
        // rule for decimal dots.
        val uri = java.lang.String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f(%s)&iwloc=A&hl=es", station, stationLong, label)
        val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
        if (isMapsInstalled(context)) {
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLogger.error("Utility", "Exception", e)
        }

    }
}
