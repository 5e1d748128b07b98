package com.dalratro.dalratro.quaridex.ui

import com.google.gson.GsonBuilder
import app.util2.BuildInfo
import yj.d_2
import yj.e_2

internal class SearchTask(
        private val map: HashMap<String, Any>,
        private val activity: QuariDexActivity,
        private val directOnly: Boolean,
        private val includeNearby: Boolean,
        private val exactMatch: Boolean) :
        (d_2<QuariDexActivity>) -> Unit {
    override fun invoke(asyncContext: d_2<QuariDexActivity>) {
        // HTML escaping is off, so characters like < > & go into the request unescaped.
        val request =
                GsonBuilder()
                        .disableHtmlEscaping()
                        .create()
                        .toJson(map)
        val app = BuildInfo.getDalratroApplication(activity)
        // A missing application or API manager gives a null result, which is still passed on
        // below.
        val apiManager = app?.clientAPIManager
        val result = apiManager?.getPSearch(request)
        activity.forwardFetchCarriers(result)
        e_2.c(asyncContext, SearchCompleteHandler(
                activity,
                result,
                directOnly,
                includeNearby,
                exactMatch))
    }
}
