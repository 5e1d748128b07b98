/*
 * Maps a preference name to its own private file; the three methods are aliases of one lookup.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own preference store. Each name gets a file of its own, apart from the plain
 * Context.getSharedPreferences(name) file: DalratroApplication copies the plain file into this one
 * and then clears the plain one, so the two must never be the same file.
 */
object PreferencesProvider {

    /**
     * The name "settings" opens the file "settings_provided", never the plain "settings" file.
     */
    private const val FILE_SUFFIX = "_provided"

    @JvmStatic
    fun getPreferences(context: Context, name: String): SharedPreferences =
            context.applicationContext.getSharedPreferences(name + FILE_SUFFIX, Context.MODE_PRIVATE)

    @JvmStatic
    fun getSharedPreferences(context: Context, name: String): SharedPreferences = getPreferences(context, name)

    @JvmStatic
    fun get(context: Context, name: String): SharedPreferences = getPreferences(context, name)
}
