/*
 * Fetches the advertising ID, then starts sign-in when refreshAccount is set and an account
 * manager exists; otherwise it loads homescreen data.
 */
package com.dalratro.dalratro.search.ui

import app.analytics.AnalyticsManager

suspend fun SearchActivityKt.loadDataCoroutine(refreshAccount: Boolean) {
    AnalyticsManager.fetchAdvertisingId(this@loadDataCoroutine)

    if (refreshAccount) {
        accountManager?.startSignIn(this@loadDataCoroutine)
        if (accountManager == null) // fallback
            {
                loadHomescreenData()
            }
    } else {
        loadHomescreenData()
    }
}
