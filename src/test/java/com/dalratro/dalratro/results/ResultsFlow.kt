/*
 * Top-level helpers shared by the results tests. searchIntent drives the launcher's search screen:
 * it picks both places from server predictions, sets the dates, and captures the intent the screen
 * starts. search then opens the results screen from that intent and waits until the screen's
 * loadingCount is back to zero. The other helpers read the results RecyclerView by adapter
 * position and parse the shown text (prices, clock times, durations) into numbers that tests can
 * compare. Everything runs on Robolectric's main looper, so each action is followed by idle or
 * waitUntil before any view is read.
 */
package com.dalratro.dalratro.results

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/* Drives the app from the launcher to the results screen, as a user does. */

fun daysAhead(days: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DATE, days) }

/**
 * Walks the tree depth-first, parent before children. A view that is not a ViewGroup yields only
 * itself.
 */
fun views(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

/**
 * Matches the whole text exactly and counts only views that are shown, so hidden or off-screen
 * copies are ignored.
 */
fun shownText(root: View, text: String): List<TextView> =
    views(root).filterIsInstance<TextView>().filter { it.text.toString() == text && it.isShown }

/** Taps the origin or destination field, types [query] and taps the server's prediction [pick]. */
fun pickPlace(search: SearchActivityKt, fieldId: Int, query: String, pick: String) {
    search.findViewById<View>(fieldId).performClick()
    idle()
    val list = search.findViewById<RecyclerView>(R.id.places_list)
    search.findViewById<EditText>(R.id.places_input).setText(query)
    // Predictions arrive asynchronously from the server, so the helper polls until the picked text
    // is shown. It then clicks the matched text's parent view.
    TestBackend.waitUntil { shownText(list, pick).isNotEmpty() }
    (shownText(list, pick).first().parent as View).performClick()
    // The field shows only the part before the first comma, for example "Boston, MA, USA" is shown
    // as "Boston".
    val shown = if (fieldId == R.id.search_origin_view) R.id.search_origin_text else R.id.search_destination_text
    TestBackend.waitUntil { search.findViewById<TextView>(shown).text.toString() == pick.substringBefore(",") }
}

/** The intent the launcher fires for a search typed in as a user does (dates in days from today). */
fun searchIntent(from: String, to: String, depart: Int = 10, ret: Int? = null): Intent {
    val search = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
    idle()
    // The typed query is the text before the first comma; the full string is the prediction to
    // tap.
    pickPlace(search, R.id.search_origin_view, from.substringBefore(","), from)
    pickPlace(search, R.id.search_destination_view, to.substringBefore(","), to)
    search.setDepartDateFromCalendar(daysAhead(depart))
    if (ret != null) search.setReturnDateFromCalendar(daysAhead(ret))
    search.findViewById<View>(R.id.search_button).performClick()
    // The click may start the results screen only after asynchronous work, so the helper waits for
    // a queued intent before popping it.
    TestBackend.waitUntil { shadowOf(search).peekNextStartedActivity() != null }
    val intent = shadowOf(search).nextStartedActivity
    assertEquals(QuariDexActivity::class.java.name, intent.component?.className)
    return intent
}

/** Launcher search, then the results screen it opens, once both fetches are back. */
fun search(from: String, to: String, depart: Int = 10, ret: Int? = null): QuariDexActivity =
    loaded(open(searchIntent(from, to, depart, ret)))

/**
 * setup runs create, start, resume and visible, so the screen's fetches begin right away.
 */
fun open(intent: Intent): QuariDexActivity = Robolectric.buildActivity(QuariDexActivity::class.java, intent).setup().get()

fun loaded(results: QuariDexActivity): QuariDexActivity {
    // loadingCount counts outstanding fetches. After it reaches 0, idle runs the posted UI updates
    // that fill the list.
    TestBackend.waitUntil { results.loadingCount == 0 }
    idle()
    return results
}

fun list(a: Activity): RecyclerView = a.findViewById(R.id.rvQuariDex)

/** The row view at an adapter position (0 is the booking advice). */
fun row(a: Activity, position: Int): View {
    val list = a.findViewById<RecyclerView>(R.id.rvQuariDex)
    // A view holder exists only for laid-out rows, so the helper scrolls first. The tall test
    // screen (h3000dp) keeps most rows laid out. The !! fails if the position is beyond the
    // adapter's items.
    list.scrollToPosition(position)
    idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()
fun text(a: Activity, id: Int): String = text(a.window.decorView, id)
fun vis(a: Activity, id: Int): Int = vis(a.window.decorView, id)
fun vis(v: View, id: Int): Int = v.findViewById<View>(id).visibility

/** Trip rows in list order (the rental-car row and the advice row left out). */
fun tripRows(a: Activity): List<View> {
    val count = a.findViewById<RecyclerView>(R.id.rvQuariDex).adapter!!.itemCount
    // Starts at 1 to skip the advice row at position 0, and drops the rental-car row because it
    // has no price view. Each row call scrolls the list to that position.
    return (1 until count).map { row(a, it) }.filter { it.findViewById<View>(R.id.quaridex_price) != null }
}

/** Taps a trip card and waits for the live check to settle (the modal shows at least 3 s). */
fun select(results: QuariDexActivity, position: Int) {
    row(results, position).performClick()
    idle()
    val confirming = results.findViewById<View>(R.id.confirmingLayout)
    // The confirming panel stays up at least 3 s, so the helper polls until it hides before the
    // caller reads the outcome.
    TestBackend.waitUntil { !confirming.isShown }
}

/**
 * Pops the next started intent, so each intent can be read only once. It returns null when nothing
 * was started.
 */
fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

fun price(s: String): Double = s.replace(Regex("[^0-9.]"), "").toDouble()

/** "7:30 am" -> minutes after midnight. */
fun clock(s: String): Int {
    val m = Regex("(\\d+):(\\d+)\\s*([ap]m)", RegexOption.IGNORE_CASE).find(s)!!.groupValues
    // 12 % 12 is 0, so "12:15 am" becomes 15 and "12:15 pm" becomes 735. For "3:30 pm": (3 + 12) *
    // 60 + 30 = 930. The !! throws if the text has no clock time.
    return (m[1].toInt() % 12 + if (m[3].lowercase() == "pm") 12 else 0) * 60 + m[2].toInt()
}

/** "4h 20m" -> minutes. */
fun minutes(s: String): Int =
    (Regex("(\\d+)h").find(s)?.groupValues?.get(1)?.toInt() ?: 0) * 60 + (Regex("(\\d+)m").find(s)?.groupValues?.get(1)?.toInt() ?: 0)
