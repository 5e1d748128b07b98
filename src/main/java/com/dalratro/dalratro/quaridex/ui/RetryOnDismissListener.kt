/*
 * Dialog dismiss callback that starts the search again on the given activity, whichever dialog was
 * dismissed.
 */
package com.dalratro.dalratro.quaridex.ui

import android.content.DialogInterface

internal class RetryOnDismissListener(private val activity: QuariDexActivity) :
        (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.forwardStartSearch()
    }
}
