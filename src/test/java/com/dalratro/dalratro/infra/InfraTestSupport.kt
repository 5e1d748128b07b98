package com.dalratro.dalratro.infra

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util2.BuildInfo
import org.robolectric.Shadows.shadowOf

/**
 * Beta-only behaviour (the developer settings opened from the profile's rate row) is tried by
 * switching BuildInfo's flag, which the build bakes in (release by default), for one test.
 */
fun setBetaBuild(on: Boolean) {
    BuildInfo::class.java.getDeclaredField("isBetaBuild").apply { isAccessible = true }.setBoolean(null, on)
}

/** Clicks the first shown view with this text, or the clickable row that holds it. */
fun clickText(activity: Activity, text: String) {
    val view = findText(activity.window.decorView, text) ?: throw AssertionError("no view shows \"$text\"")
    var target: View = view
    while (!target.isClickable && target.parent is View) target = target.parent as View
    target.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

private fun findText(view: View, text: String): View? {
    if (view is TextView && view.text.toString() == text) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
    return null
}
