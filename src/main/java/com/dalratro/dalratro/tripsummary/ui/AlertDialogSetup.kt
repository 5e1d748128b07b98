/*
 * Configures an Anko alert with a positive button labelled with the platform's yes string, whose
 * click runs AlertConfirmAction and so does nothing.
 */
package com.dalratro.dalratro.tripsummary.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object AlertDialogSetup : Function1<AlertBuilder<DialogInterface>, kotlin.Unit>  {
    fun AlertBuilder<DialogInterface>.configureAlert() {
        positiveButton(android.R.string.yes, AlertConfirmAction)
    }

    override fun invoke(p1: AlertBuilder<DialogInterface>) {
        return p1.configureAlert()
    }
}
