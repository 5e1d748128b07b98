/*
 * Keeps a weak handle to the last registered activity and returns it only while it is alive.
 */
package screens

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Remembers the screen most recently registered (without keeping it alive), so code outside
 * the activity, such as crash or ANR reports, can name the screen the user was on.
 */
object ScreenRegistry {
    private var current: WeakReference<Activity>? = null

    fun register(activity: Activity) {
        // Each registration replaces the last, so the newest registered screen wins.
        current = WeakReference(activity)
    }

    /** The registered screen, or null once it has been destroyed or none was registered. */
    fun current(): Activity? = current?.get()?.takeUnless { it.isDestroyed }

    /** The simple class name of the registered screen, or "" when none. */
    fun currentName(): String = current()?.javaClass?.simpleName ?: ""
}
