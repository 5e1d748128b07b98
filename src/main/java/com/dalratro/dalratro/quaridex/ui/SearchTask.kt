/*
 * Background work for one search. It serializes the request map to JSON, calls the API manager,
 * has the activity fetch carriers for the response, and then posts a SearchCompleteHandler to the
 * UI thread with the response and the search flags.
 */
package com.dalratro.dalratro.quaridex.ui

import com.google.gson.GsonBuilder
import app.util2.BuildInfo
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SearchTask(
        private val map: HashMap<String, Any>,
        private val activity: QuariDexActivity,
        private val directOnly: Boolean,
        private val includeNearby: Boolean,
        private val exactMatch: Boolean) :
        (AnkoAsyncContext<QuariDexActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<QuariDexActivity>) {
        // With HTML escaping disabled, characters such as < > & = and ' are written literally
        // rather than as unicode escapes.
        val request =
                GsonBuilder()
                        .disableHtmlEscaping()
                        .create()
                        .toJson(map)
        val app = BuildInfo.getDalratroApplication(activity)
        val apiManager = app?.clientAPIManager
        // If the application or its API manager is unavailable, result is null and the completion
        // handler still runs with it.
        val result = apiManager?.getPSearch(request)
        // This runs on the background thread, before the hand-off to the UI thread.
        activity.forwardFetchCarriers(result)
        asyncContext.uiThread(SearchCompleteHandler(
                activity,
                result,
                directOnly,
                includeNearby,
                exactMatch))
    }
}
