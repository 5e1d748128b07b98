/*
 * Anko async block body: when delayFirst is set it first sleeps one second, blocking the calling
 * thread, and then loads the activity's local state before its remote state.
 */
package com.dalratro.dalratro.search.ui

import org.jetbrains.anko.AnkoAsyncContext

class AsyncSearchTask(
    private val delayFirst: Boolean,
    private val activity: SearchActivityKt
) : Function1<AnkoAsyncContext<SearchActivityKt>, Unit> {
    override fun invoke(doAsync: AnkoAsyncContext<SearchActivityKt>) {
        val INITIAL_DELAY = 1000 // ms

        if (delayFirst)
            Thread.sleep(INITIAL_DELAY.toLong())

        activity.loadLocalState()

        activity.loadRemoteState()
    }
}
