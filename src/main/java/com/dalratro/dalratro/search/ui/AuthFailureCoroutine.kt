/*
 * Extension that fetches the activity's advertising ID, then loads homescreen data.
 */
package com.dalratro.dalratro.search.ui

import app.analytics.AnalyticsManager

suspend fun SearchActivityKt.authFailureCoroutine() {
    AnalyticsManager.fetchAdvertisingId(this@authFailureCoroutine)

    loadHomescreenData()
}
