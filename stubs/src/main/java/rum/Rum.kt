// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package rum

import java.util.Collections

object Rum {

    /** Every config passed to enable, in order. */
    @JvmField
    val RECORDED: MutableList<RumConfig> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun enable(config: RumConfig) {
        RECORDED.add(config)
    }
}
