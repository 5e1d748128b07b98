/*
 * Shared helpers for the infra tests. setBetaBuild flips BuildInfo's flag by reflection. clickText
 * finds a view by its exact text in the activity's window, scrolling each RecyclerView row by row
 * when needed. It then clicks the nearest clickable ancestor and idles the main looper, so
 * anything the click posts has run before the caller checks the result.
 */
package com.dalratro.dalratro.infra

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.BuildInfo
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Beta-only behaviour (the developer settings opened from the profile's rate row) is tried by
 * switching BuildInfo's flag, which the build bakes in (release by default), for one test.
 */
fun setBetaBuild(on: Boolean) {
    // The null receiver works because the field is static, so it changes the flag for every later
    // caller in the JVM.
    BuildInfo::class.java.getDeclaredField("isBetaBuild").apply { isAccessible = true }.setBoolean(null, on)
}

/** Clicks the first shown view with this text, or the clickable row that holds it. */
fun clickText(activity: Activity, text: String) {
    // The decor view holds the whole window, toolbar and dialogs included.
    val root = activity.window.decorView
    // A row further down a list is brought on screen first, as a user scrolls to it.
    var view = findText(root, text)
    for (list in lists(root)) {
        var position = 0
        // A list without an adapter counts as empty. Scrolling stops as soon as the text is found.
        while (view == null && position < (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(position++)
            // The 50 ms idle gives the list time to lay out and bind the new row before the next
            // search.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            view = findText(root, text)
        }
    }
    // The error lists every text on screen, so a failing test shows what was there instead.
    if (view == null) throw AssertionError("no view shows \"$text\": " + texts(root))
    var target: View = view
    // It climbs from the text view until a clickable view or the top of the hierarchy is reached,
    // and it clicks that view even if nothing above is clickable.
    while (!target.isClickable && target.parent is View) target = target.parent as View
    target.performClick()
    // Idling runs work the click posted, such as starting an activity.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Depth first in child order, so the first match wins.
 */
private fun findText(view: View, text: String): View? {
    if (view is TextView && view.text.toString() == text) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
    return null
}

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * A RecyclerView's own children are not searched, so nested lists are not collected.
 */
private fun lists(view: View): List<RecyclerView> = when (view) {
    is RecyclerView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
    else -> emptyList()
}
