// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
// The consent values are the stand-in privacy type's own (app.privacy.TrackingConsent).
package consent

/** The user's tracking consent given to Monitoring.initialize. */
typealias Consent = app.privacy.TrackingConsent
