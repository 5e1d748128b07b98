// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package monitoring

import android.content.Context
import consent.Consent
import monitoringconfig.Credentials
import monitoringconfig.MonitoringConfig
import java.util.Collections

object Monitoring {

    /** Every initialize call, in order. */
    class Initialization(val credentials: Credentials, val config: MonitoringConfig, val trackingConsent: Consent)

    @JvmField
    val RECORDED: MutableList<Initialization> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun initialize(context: Context, credentials: Credentials, configuration: MonitoringConfig, trackingConsent: Consent) {
        RECORDED.add(Initialization(credentials, configuration, trackingConsent))
    }
}
