/*
 * Adds a positive button labelled with the platform's yes string to an Anko alert, using a click
 * handler that does nothing.
 */
package com.dalratro.dalratro.search.ui

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object AlertBuilderAction {
    fun buildAlert(alert: AlertBuilder<out DialogInterface>) {
        return alert.positiveButton(
            android.R.string.yes,
            NoOpDialogClickListener::onYesClicked
        )
    }
}
