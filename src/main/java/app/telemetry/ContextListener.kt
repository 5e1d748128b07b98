/*
 * Receives configuration, context-change and reset calls, plus inherited tracking-consent
 * callbacks.
 */
package app.telemetry

import app.privacy.TrackingConsentListener

interface ContextListener : TrackingConsentListener {
    fun onConfigured(configuration: SdkConfiguration)
    fun onContextChanged(appContext: AppContext)
    fun reset()
}
