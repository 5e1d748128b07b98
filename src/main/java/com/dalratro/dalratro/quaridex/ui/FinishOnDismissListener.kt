/*
 * Dialog dismiss callback that finishes the given activity; the dismissed dialog argument is
 * ignored.
 */
package com.dalratro.dalratro.quaridex.ui

import android.content.DialogInterface

internal class FinishOnDismissListener(private val activity: QuariDexActivity) :
        (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.finish()
    }
}
