/*
 * A dialog click handler: invoking it with the dialog runs an empty extension, so it does nothing.
 */
package com.dalratro.dalratro.tripsummary.ui

import android.content.DialogInterface

internal object AlertConfirmAction : Function1<DialogInterface, kotlin.Unit>  {
    fun DialogInterface.onDialogClick() {
    }

    override fun invoke(p1: DialogInterface) {
        return p1.onDialogClick()
    }
}
