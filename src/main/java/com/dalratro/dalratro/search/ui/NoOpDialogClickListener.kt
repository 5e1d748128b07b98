/*
 * Empty dialog click handler, passed as the alert's yes-button action.
 */
package com.dalratro.dalratro.search.ui

import android.content.DialogInterface

object NoOpDialogClickListener {
    fun onYesClicked(it: DialogInterface) {
        // No-op.
    }
}
