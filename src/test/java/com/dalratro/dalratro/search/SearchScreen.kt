/*
 * Helpers that drive the search launcher under Robolectric as a user would, and that set up what
 * it reads. launch waits for the home form; tap, tapRow and pickPlace click views and then let the
 * main looper run through TestBackend's idle and waitUntil. saveHistory and storedHistory go
 * through the recent-search store the launcher fills its form from. dayCells, dateOf and label
 * read the times-square calendar and format days as the form does. deliverConversionData hands
 * data to the AppsFlyer conversion listener the app registered.
 */
package com.dalratro.dalratro.search

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.items.SortableItem
import com.appsflyer.AppsFlyerLib
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.squareup.timessquare.CalendarCellView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import recent.RecentSearchStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// What the search tests do on the launcher as a user would (start it, tap, type, find rows), and the host's part.

/** Starts the launcher (optionally with an intent) and waits for its search form. */
fun launch(intent: Intent? = null): ActivityController<SearchActivityKt> {
    val controller = if (intent == null) Robolectric.buildActivity(SearchActivityKt::class.java)
    else Robolectric.buildActivity(SearchActivityKt::class.java, intent)
    controller.setup()
    val home = controller.get().findViewById<View>(R.id.home_container)
    // Visible alone is not enough: the form fades in, so the wait lasts until alpha reaches 1
    // before any tap.
    TestBackend.waitUntil { home.visibility == View.VISIBLE && home.alpha == 1f }
    return controller
}

/** Taps the view [id] of this screen. */
fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/** Lets [millis] of main-looper time pass (delayed work such as the sign-up prompt's 2.5 s). */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

fun text(activity: SearchActivityKt, id: Int): String = activity.findViewById<TextView>(id).text.toString()

/** The shown TextView under [root] whose text is exactly [text], or null. */
fun find(root: View, text: String): TextView? {
    // isShown needs every ancestor visible too, so text in a hidden overlay never matches; the
    // search is depth-first and returns the first hit in child order.
    if (root is TextView && root.text.toString() == text && root.isShown) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
    return null
}

/** Taps the row that shows [text]: the nearest ancestor that listens for clicks. */
fun tapRow(root: View, text: String) {
    var view: View? = find(root, text) ?: throw AssertionError("no row \"$text\"")
    // The matched TextView usually has no listener of its own, so the walk climbs to the row. With
    // no clickable ancestor, view ends null and !! throws.
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    idle()
}

/** Opens the places overlay from [fieldId], types [query] and picks the prediction [row]. */
fun pickPlace(activity: SearchActivityKt, fieldId: Int, query: String, row: String) {
    val overlay = activity.findViewById<View>(R.id.places_overlay)
    activity.findViewById<View>(fieldId).performClick()
    idle()
    // The query is set directly, as typed text would be, and the wait below lasts until the
    // prediction row is shown.
    activity.findViewById<EditText>(R.id.places_input).setText(query)
    TestBackend.waitUntil { find(overlay, row) != null }
    tapRow(overlay, row)
    TestBackend.waitUntil { overlay.visibility == View.GONE }
}

/** A search the user made earlier, as the history store keeps it. */
fun history(from: String, fromId: String, fromLat: Double, fromLng: Double,
            to: String, toId: String, toLat: Double, toLng: Double,
            depart: String, returning: String? = null, time: Long = System.currentTimeMillis(), priority: Int = 0) =
    SortableItem().apply {
        originName = from; originPlaceID = fromId; originLat = fromLat; originLng = fromLng
        originDetails = "{\"place_id\":\"$fromId\"}"
        destinationName = to; destinationPlaceID = toId; destinationLat = toLat; destinationLng = toLng
        destinationDetails = "{\"place_id\":\"$toId\"}"
        departDate = depart; returnDate = returning; timestamp = time; this.priority = priority
    }

/**
 * A getter, not a stored value: each read builds a new item, so a test that changes one copy
 * leaves the next read untouched.
 */
val NYC_TO_BOS get() = history("New York", "pl-city-NYC", 40.7128, -74.0060, "Boston", "pl-city-BOS", 42.3601, -71.0589, "2030-01-10")

fun saveHistory(vararg items: SortableItem) {
    val store = RecentSearchStore(RuntimeEnvironment.getApplication())
    items.forEach { store.save(it) }
    store.close()
}

fun storedHistory(): List<SortableItem> {
    val store = RecentSearchStore(RuntimeEnvironment.getApplication())
    return store.getAllSearches().also { store.close() }
}

/** The day cells of the month grids now laid out in the calendar. */
fun dayCells(root: View): List<CalendarCellView> {
    val out = ArrayList<CalendarCellView>()
    fun walk(v: View) {
        if (v is CalendarCellView) out.add(v)
        else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

/** The date a calendar cell stands for (times-square keeps it in the cell's tag). */
fun dateOf(cell: CalendarCellView): Date {
    // getDeclaredMethod finds getDate only on the tag's own class, and setAccessible lets the call
    // through where that class or method is not public.
    val getter = cell.tag.javaClass.getDeclaredMethod("getDate").apply { isAccessible = true }
    return getter.invoke(cell.tag) as Date
}

fun isHighlighted(cell: CalendarCellView): Boolean =
    cell.drawableState.contains(com.squareup.timessquare.R.attr.tsquare_state_highlighted)

/** The search form's date label ("EEE, MMM d") and the "yyyy-MM-dd" form the app sends. */
fun label(date: Date): String = SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(date)

fun day(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

/** The host's part for AppsFlyer: its SDK delivers the conversion data some time after start. */
fun deliverConversionData(data: Map<String, Any>) {
    // The listener exists only once the app has registered it during start-up; calling before then
    // would hit null.
    TestBackend.waitUntil { AppsFlyerLib.getInstance().conversionListener != null }
    // The listener runs at once on the test thread, and idle() then runs what it posted to the
    // main looper.
    AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(HashMap(data))
    idle()
}

/** Taps the toolbar's menu button, lets the drawer slide in as the screen draws frames, taps [item]. */
fun openDrawerAndTap(activity: Activity, item: String) {
    val toolbar = activity.findViewById<Toolbar>(R.id.toolbar_actionbar)
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
        .first { it is ImageButton && it.drawable === toolbar.navigationIcon }.performClick()
    val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
    val screen = activity.window.decorView
    // DrawerLayout moves the drawer in computeScroll, which runs during draw, so each wait pass
    // draws the window into this bitmap until the drawer reports open.
    val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
    TestBackend.waitUntil { screen.draw(frame); drawer.isDrawerOpen(GravityCompat.START) }
    tapRow(activity.findViewById(R.id.navdrawer_items_list), item)
    TestBackend.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
}
