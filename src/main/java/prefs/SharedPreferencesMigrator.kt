/*
 * Calling copy and then clear moves a store's values. Because copy's commit is written before it
 * returns, a clear that follows starts only after the copy is stored.
 */
package prefs

import android.content.SharedPreferences

/**
 * Moves preference values from one SharedPreferences file to another.
 */
object SharedPreferencesMigrator {

    /** Writes every entry of [from] into [to], keeping each value's type. */
    @JvmStatic
    fun copy(from: SharedPreferences, to: SharedPreferences) {
        val editor = to.edit()
        for ((key, value) in from.all) {
            // Keys already in the target are overwritten; values of any other type are skipped.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
        editor.commit()
    }

    /** Removes every entry of [preferences]. */
    @JvmStatic
    fun clear(preferences: SharedPreferences) {
        preferences.edit().clear().commit()
    }
}
