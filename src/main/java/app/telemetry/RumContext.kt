/*
 * Identifies the current application, session and view; every field is optional and defaults to
 * null.
 */
package app.telemetry

data class RumContext(
        val applicationId: String? = null,
        val sessionId: String? = null,
        val viewId: String? = null
) {
    override fun toString(): String =
            "DatadogRumContext(applicationId=$applicationId, sessionId=$sessionId, viewId=$viewId)"
}
