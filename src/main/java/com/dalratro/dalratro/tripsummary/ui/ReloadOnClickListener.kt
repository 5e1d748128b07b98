/*
 * A dialog button callback that ignores the clicked dialog and reloads the trip summary activity
 * it was built with.
 */
package com.dalratro.dalratro.tripsummary.ui

import android.content.DialogInterface

internal class ReloadOnClickListener(private val activity: TripSummaryActivity) : Function1<DialogInterface, Unit>  {
    fun DialogInterface.onDialogClick() {
        activity.reload()
    }

    override fun invoke(p1: DialogInterface) {
        return p1.onDialogClick()
    }
}
