// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package monitoring

/** The region of the monitoring service that data would go to. */
enum class Site {
    US1,
    US3,
    US5,
    EU1,
    AP1,
    US1_FED
}
