/*
 * Async block body that resets the client API and starts a background refresh before touching the
 * UI, then moves to the UI thread to mark the activity's data as loaded.
 */
package com.dalratro.dalratro.search.ui

import app.account.AccountManager
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import app.util2.BuildInfo

class UpdateApplicationAction(private val activity: SearchActivityKt) : Function1<AnkoAsyncContext<CoroutineScope>, Unit> {
    /**
     * Clears the stored sign-in credentials, then refreshes the client in the background.
     */
    private fun updateStoredApplication() {
        // Each step looks the application up again and is skipped without error when the
        // application or its client manager is null.
        BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.setCredentials(
            AccountManager.Provider.NOT_SET, ""
        )
        BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.refreshInBackground(activity.getSearchCredentials())
    }

    override fun invoke(doAsync: AnkoAsyncContext<CoroutineScope>) {
        updateStoredApplication()
        doAsync.uiThread { activity.setDataLoaded(true) }
    }
}
