/*
 * A dialog callback that does nothing, for dialogs that need no action.
 */
package com.dalratro.dalratro.booking_native.ui

import android.content.DialogInterface

internal object NoOpDialogListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) = Unit
}
