/*
 * Exposes run(), callable statically from Java, which does nothing when invoked.
 */
package app.util

object NoOpHelper {
    @JvmStatic
    fun run() {
        // No-op
    }
}
