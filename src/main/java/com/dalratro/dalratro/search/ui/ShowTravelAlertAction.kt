/*
 * Sets up the activity's travel-alert widget with the first alert in the response. It does nothing
 * when the response, its result list, or that list's first entry is null or missing.
 */
package com.dalratro.dalratro.search.ui

import com.dalratro.dalratro.model.travelalerts.TravelAlertsResponseModel
import com.dalratro.dalratro.search.widget.TravelAlert

class ShowTravelAlertAction(
    private val travelAlerts: TravelAlertsResponseModel?,
    private val activity: SearchActivityKt
) : Function1<SearchActivityKt, Unit> {
    override fun invoke(it: SearchActivityKt) {
        if (travelAlerts != null) {
            if (travelAlerts.result != null) {
                val travelAlert = travelAlerts.result.firstOrNull() ?: return
                (activity.travelAlert as TravelAlert).setup(travelAlert)
            }
        }
    }
}
