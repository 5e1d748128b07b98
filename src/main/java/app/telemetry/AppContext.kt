/*
 * Immutable app context holding an optional RumContext, null when absent.
 */
package app.telemetry

data class AppContext(val rum: RumContext? = null) {
    override fun toString(): String = "DatadogContext(rum=$rum)"
}
