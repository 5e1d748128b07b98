// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package monitoringconfig

import monitoring.Site
import tracking.Options

/** What the builder was given; withDefaults/withBatchDelay only mark that they were called. */
class MonitoringConfig internal constructor(
    val trackNetworkRequests: Boolean,
    val trackRUMEvents: Boolean,
    val trackUserInteractions: Boolean,
    val trackAnonymousUser: Boolean,
    val site: Site,
    val defaults: Boolean,
    val batchDelay: Boolean,
    val options: Options?
) {
    class Builder(
        private val trackNetworkRequests: Boolean,
        private val trackRUMEvents: Boolean,
        private val trackUserInteractions: Boolean,
        private val trackAnonymousUser: Boolean
    ) {
        private var site = Site.US1
        private var defaults = false
        private var batchDelay = false
        private var options: Options? = null

        fun setSite(site: Site): Builder = apply { this.site = site }

        fun withDefaults(): Builder = apply { defaults = true }

        fun withBatchDelay(): Builder = apply { batchDelay = true }

        fun withOptions(options: Options): Builder = apply { this.options = options }

        fun build(): MonitoringConfig = MonitoringConfig(
            trackNetworkRequests, trackRUMEvents, trackUserInteractions, trackAnonymousUser,
            site, defaults, batchDelay, options
        )
    }
}
