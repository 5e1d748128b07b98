// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package monitoringconfig

data class Credentials(
    val clientToken: String,
    val envName: String,
    val variant: String,
    val rumApplicationId: String?,
    val serviceName: String? = null
)
