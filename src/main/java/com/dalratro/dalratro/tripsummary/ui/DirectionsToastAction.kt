/*
 * Opens external map directions between two stations from the trip summary screen. When both
 * station responses and their results are present, it shows a short toast with the app name
 * formatted into the directions string, then passes both stations' coordinates and names to
 * ContextUtils.openMapsDirections. Otherwise it shows the generic error toast and opens nothing.
 */
package com.dalratro.dalratro.tripsummary.ui

import android.widget.Toast
import app.util2.ContextUtils
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.stations.StationResponseModel

internal class DirectionsToastAction(private val origin: StationResponseModel?, private val destination: StationResponseModel?, private val activity: TripSummaryActivity) : Function1<TripSummaryActivity, Unit> {

    fun TripSummaryActivity.openDirections() {
        // Both responses and both results must be non-null, because their loc and name are read
        // below.
        if (origin != null && destination != null && origin.result != null && destination.result != null) {
            val message = String.format(activity.getString(
                    R.string.tripsummary_directions), activity.getString(
                    R.string.dalratro_app_name))
            val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
            toast.show()

            ContextUtils.openMapsDirections(activity, origin.result.loc.lat, origin.result.loc.lng, origin.result.name, destination.result.loc.lat, destination.result.loc.lng, destination.result.name)
        } else {
            val toast = Toast.makeText(activity, activity.getString(R.string.error_generic_message), Toast.LENGTH_SHORT)
            toast.show()
        }
    }


    override fun invoke(p1: TripSummaryActivity) {
        return p1.openDirections()
    }
}
