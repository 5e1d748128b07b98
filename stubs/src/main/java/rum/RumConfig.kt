// Stand-in for the Datadog-like monitoring/RUM SDK that app/epoxy/models/AppInit.kt calls (under
// the short package names it imports). It records what it is given and sends nothing.
package rum

/** sampleRate: the percentage of sessions sampled (100 unless set). */
class RumConfig internal constructor(val sampleRate: Float) {
    class Builder {
        private var sampleRate = 100f

        fun sampleRate(sampleRate: Float): Builder = apply { this.sampleRate = sampleRate }

        fun build(): RumConfig = RumConfig(sampleRate)
    }
}
