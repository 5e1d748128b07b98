/*
 * Holds fixed feature switches: support chat on and Google Pay off, with nothing read at runtime.
 */
package app.util2

import android.content.Context

/**
 * The app's feature switches for this build.
 */
class FeatureFlags(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    /** In-app support chat. */
    @get:JvmName("intercomEnabled")
    val isIntercomEnabled: Boolean = true

    /**
     * JvmName renames the property getter, so this method can take the name isIntercomEnabled()
     * without a JVM signature clash.
     */
    fun isIntercomEnabled(): Boolean = isIntercomEnabled

    /** Google Pay as a payment method: not offered by this build. */
    fun isSupported(): Boolean = false
}
