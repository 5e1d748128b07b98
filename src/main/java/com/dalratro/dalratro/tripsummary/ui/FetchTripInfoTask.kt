/*
 * A background task that requests trip information for a list of trip ids and hands the result to
 * the UI thread. It builds a JSON body from the ids, the context's language tag and the requested
 * fields, calls the client API manager, and then posts an ApplyTripInfoAction. An empty list sends
 * no request and posts nothing.
 */
package com.dalratro.dalratro.tripsummary.ui

import app.util2.BuildInfo
import app.util2.ContextUtils
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class FetchTripInfoTask(private val tripIds: ArrayList<String>, private val activity: TripSummaryActivity) : Function1<AnkoAsyncContext<TripSummaryActivity>, Unit>  {
    fun AnkoAsyncContext<TripSummaryActivity>.fetchTripInfo() {
        if (tripIds.isNotEmpty()) {
            val tripIDArray = JSONArray()
            for (id in tripIds) {
                tripIDArray.put(id)
            }

            val tripInfoParams = JSONObject()
            tripInfoParams.put("trip_ids", tripIDArray)
            tripInfoParams.put("locale", ContextUtils.getLanguageTag(activity))
            tripInfoParams.put("fields", "termsAndConditions,fareTitle")

            // This is null when the application or its API manager is unavailable, and
            // ApplyTripInfoAction then applies nothing.
            val tripInfo = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getTripInfo(tripInfoParams)
            uiThread(ApplyTripInfoAction(tripInfo, tripIds, activity))
        }
    }

    override fun invoke(p1: AnkoAsyncContext<TripSummaryActivity>) {
        return p1.fetchTripInfo()
    }
}
