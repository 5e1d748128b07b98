/*
 * Extension that fetches the activity's advertising ID, then loads trip data.
 */
package com.dalratro.dalratro.search.ui

import app.analytics.AnalyticsManager

suspend fun SearchActivityKt.authSuccessCoroutine() {
    AnalyticsManager.fetchAdvertisingId(this@authSuccessCoroutine)

    loadTripsData()
}
