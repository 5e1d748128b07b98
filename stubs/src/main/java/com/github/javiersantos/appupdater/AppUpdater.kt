// Stand-in for AppUpdater (com.github.javiersantos:AppUpdater, served only from JitPack): the
// library looks up the app's Play Store page for a newer version and offers the update. Nothing
// can be looked up here, so start() only records that a check was asked for and sends nothing.
package com.github.javiersantos.appupdater

import android.content.Context

class AppUpdater(private val context: Context) {

    fun start() {
        checks++
    }

    companion object {
        /** How many update checks were started in this process. */
        @JvmStatic
        var checks: Int = 0
            private set
    }
}
