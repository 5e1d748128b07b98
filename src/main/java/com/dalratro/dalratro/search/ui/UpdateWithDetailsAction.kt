/*
 * Async block body that pushes the account manager's current provider and token to the client API
 * and starts a background refresh with the search credentials. It then marks the activity's data
 * as loaded on the UI thread.
 */
package com.dalratro.dalratro.search.ui

import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import app.util2.BuildInfo

class UpdateWithDetailsAction(
    private val activity: SearchActivityKt
) : Function1<AnkoAsyncContext<CoroutineScope>, Unit> {
    /**
     * With no account manager, a null provider and a null token are passed to setCredentials
     * rather than the call being skipped.
     */
    private fun updateDetailsAndStore() {
        /**
         * Send the account manager's provider and token to the client API before refreshing
         */

        BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.setCredentials(
            activity?.accountManager?.provider,
            activity?.accountManager?.token
        )

        BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.refreshInBackground(activity.getSearchCredentials())
    }

    override fun invoke(doAsync: AnkoAsyncContext<CoroutineScope>) {
        updateDetailsAndStore()
        doAsync.uiThread { activity.setDataLoaded(true) }
    }
}
