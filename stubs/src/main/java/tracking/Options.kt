// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package tracking

/** An option flag handed to MonitoringConfig.Builder.withOptions. */
data class Options(val enabled: Boolean)
