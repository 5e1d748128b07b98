/*
 * An async step that stores a loaded multi-trip model on its matching live-link trip, clears the
 * quote summary and reloads the form. It then posts RefreshQuoteSummary to the UI thread.
 */
package com.dalratro.dalratro.booking_native.ui

import com.dalratro.dalratro.model.psearch.MultiTripModel
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LoadLiveLinkTrips(
    private val model: MultiTripModel?,
    private val activity: NativeBookingActivity
) : (AnkoAsyncContext<NativeBookingActivity>) -> Unit {
    override operator fun invoke(doAsync: AnkoAsyncContext<NativeBookingActivity>) {
        model?.let { m ->
            val trip = activity.liveLinkTrips.single { it.result.op.id == m.trip_id }
            trip.result.op.data = model
        }
        activity.quoteSummary = null
        activity.loadFormWithFlag(true)

        doAsync.uiThread(RefreshQuoteSummary(activity))
    }
}
