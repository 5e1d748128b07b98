/*
 * Reads autofill values from one named preferences file; every getter returns a non-null string,
 * empty by default except country, which falls back to "United States".
 */
package app.autofill

import android.content.Context
import android.content.SharedPreferences
import prefs.PreferencesProvider

/**
 * The user's contact and billing details that fill carrier booking pages in the booking browser,
 * as saved by the profile's billing info and name screens (prefs "Dalratro_autofill_settings").
 * Autofill is on unless switched off ("autofill_switch").
 */
class AutofillDefaults(context: Context) {
    /**
     * Opened on the application context, so an instance does not hold the activity that made it.
     */
    private val prefs: SharedPreferences =
        PreferencesProvider.getPreferences(context.applicationContext, PREF_FILE_NAME)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_SWITCH, DEFAULT_AUTOFILL)

    fun firstName(): String = get("firstname")
    fun lastName(): String = get("lastname")
    fun email(): String = get("email")
    fun phone(): String = get("phone")
    fun address(): String = get("address")
    fun address2(): String = get("address2")
    fun city(): String = get("city")
    fun country(): String = get("country", "United States")
    fun state(): String = get("state")
    fun zipcode(): String = get("zipcode")

    /**
     * getString is nullable in Kotlin, so the elvis also turns a null result into the default.
     */
    private fun get(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    companion object {
        const val PREF_FILE_NAME = "Dalratro_autofill_settings"
        const val KEY_SWITCH = "autofill_switch"
        const val DEFAULT_AUTOFILL = true
    }
}
