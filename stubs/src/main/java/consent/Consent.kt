// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package consent

/** The user's tracking consent given to Monitoring.initialize. */
enum class Consent {
    GRANTED,
    NOT_GRANTED,
    PENDING
}
