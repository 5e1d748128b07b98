/*
 * Coroutines launched in global without their own dispatcher run on Dispatchers.Default, since the
 * scope adds none.
 */
package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Coroutine scopes of the app. global lives as long as the process; a failing child does not
 * cancel the others.
 */
object AppScopes {
    val global: CoroutineScope = CoroutineScope(SupervisorJob())
}
