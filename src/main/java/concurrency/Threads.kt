/*
 * Names the two dispatchers coroutines switch between, so callers refer to Threads.main and
 * Threads.io rather than to Dispatchers directly.
 */
package concurrency

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Where coroutines run: main is the UI thread; io is for blocking work such as network calls.
 */
object Threads {
    val main: CoroutineDispatcher = Dispatchers.Main
    val io: CoroutineDispatcher = Dispatchers.IO
}
