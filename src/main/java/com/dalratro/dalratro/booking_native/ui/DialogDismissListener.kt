/*
 * A dialog callback that ignores the dialog it receives and navigates the booking activity up.
 */
package com.dalratro.dalratro.booking_native.ui

import android.content.DialogInterface

internal class DialogDismissListener(private val activity: NativeBookingActivity) : (DialogInterface) -> Unit {
    override operator fun invoke(it: DialogInterface) {
        activity.navigateUpFrom()
    }
}
