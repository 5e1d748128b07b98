/*
 * Holds the shared steps the My Trips tests build on. openMyTripsController chains them: start the
 * launcher, optionally sign in the u-alice account through the launcher's account manager, tap
 * drawer item 1, assert it targets MyTripsActivity, then build that activity from the captured
 * intent. The list helpers reach the two RecyclerViews through the ViewPager's TripsPagerAdapter.
 * Row counting treats the visible empty-state layout as zero rows. Every wait idles the paused
 * Robolectric main looper rather than sleeping, so all helpers must run on the test thread after
 * the server is up.
 */
package com.dalratro.dalratro.mytrips

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.account.AccountManager
import app.cache.AuthCache
import app.mytrips.list.TripsPagerAdapter
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.mytrips.ui.MyTripDetailsNewActivity
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.UUID

/** Shared steps of the My Trips tests: the server, the launcher, sign-in, the drawer and the lists. */
object MyTripsTestSupport {

    /**
     * Credentials the sign-in service knows for the u-alice account; signInAsAlice submits them.
     */
    const val ALICE = "alice@example.com"
    const val ALICE_PASSWORD = "alice-pass"

    /**
     * Advances the paused main looper by millis of simulated time, running everything posted up to
     * then.
     */
    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Idles the main looper (letting background work finish) until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) = TestBackend.waitUntil(what = what, condition = condition)

    /**
     * Builds the launcher through create, start and resume. It then idles 500 ms so its start-up
     * work, such as requesting the anonymous session, gets going.
     */
    fun startLauncher(): SearchActivityKt {
        val activity = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
        idle(500)
        return activity
    }

    /**
     * Signs in with Alice's account of the sign-in service (it starts with the server's users)
     * through the launcher's own account manager, as the profile's login screen does; the
     * launcher then opens a signed-in session with the server.
     */
    fun signInAsAlice(activity: SearchActivityKt) {
        // The launcher's start-up (anonymous) session comes first.
        waitFor("anonymous session") { AuthCache.getToken().isNotEmpty() }
        // The !! throws and fails the test if the launcher has no account manager yet.
        activity.accountManager!!.start(AccountManager.Provider.COGNITO, ALICE, ALICE_PASSWORD)
        // The server names a signed-in user's identity after the user.
        val aliceIdentity = "us-east-1:" + UUID.nameUUIDFromBytes("u-alice".toByteArray())
        // Checking the identity id as well as isLoggedIn ensures the cache holds the signed-in
        // session and not the start-up anonymous one.
        waitFor("signed-in session") { activity.accountManager!!.isLoggedIn() && AuthCache.getIdentityId() == aliceIdentity }
    }

    /** Taps the drawer's item and returns the intent the screen started. */
    fun tapDrawerItem(activity: Activity, index: Int): Intent {
        val items = activity.findViewById<ViewGroup>(R.id.navdrawer_items_list)
        // getChildAt returns null for an index past the last item, and performClick then throws.
        items.getChildAt(index).performClick()
        idle(300)
        // nextStartedActivity pops the intent from the shadow's queue, so each started intent is
        // returned once.
        val intent = shadowOf(activity).nextStartedActivity
        assertNotNull("drawer item $index started nothing", intent)
        return intent
    }

    /** The launcher, (optionally) Alice signed in, then the drawer's My Trips item. */
    fun openMyTrips(signIn: Boolean = true): MyTripsActivity = openMyTripsController(signIn).get()

    fun openMyTripsController(signIn: Boolean = true): ActivityController<MyTripsActivity> {
        val search = startLauncher()
        if (signIn) signInAsAlice(search)
        // Index 1 must start My Trips; the assertion catches a drawer that targets another screen
        // before the activity is built from its intent.
        val intent = tapDrawerItem(search, 1)
        assertEquals(MyTripsActivity::class.java.name, intent.component?.className)
        // The controller is returned, not the activity, so callers can drive the lifecycle later,
        // as the cancellation test does with pause and resume.
        return Robolectric.buildActivity(MyTripsActivity::class.java, intent).setup()
    }

    /**
     * The cast fails the test if the pager holds another adapter type.
     */
    fun pager(activity: MyTripsActivity): TripsPagerAdapter =
        activity.findViewById<ViewPager>(R.id.viewPager).adapter as TripsPagerAdapter

    /**
     * getUpcomingView is null until that page exists, and the !! then throws, so call this only
     * after the rows have been awaited.
     */
    fun upcomingList(activity: MyTripsActivity): RecyclerView =
        pager(activity).getUpcomingView()!!.findViewById(R.id.trips_recycler_view)

    fun pastList(activity: MyTripsActivity): RecyclerView =
        pager(activity).getPastView()!!.findViewById(R.id.trips_recycler_view)

    /** My Trips with Alice's trips listed, then the details of the first upcoming one. */
    fun openFirstUpcomingDetails(myTrips: MyTripsActivity = openMyTrips()): MyTripDetailsNewActivity {
        // Two rows per tab is the server's default data: one trip plus the trailing row.
        waitForRows(myTrips, upcoming = 2, past = 2)
        upcomingList(myTrips).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()
        return Robolectric.buildActivity(MyTripDetailsNewActivity::class.java, shadowOf(myTrips).nextStartedActivity).setup().get()
    }

    /**
     * Yields 0 while no adapter is attached.
     */
    fun rowCount(list: RecyclerView): Int = list.adapter?.itemCount ?: 0

    /**
     * Waits until the tabs hold that many rows (trips plus the last, notice or loading, row; 0 for
     * the empty state).
     */
    fun waitForRows(activity: MyTripsActivity, upcoming: Int, past: Int) {
        // A missing page gives null, which never equals a count, so waiting continues. A visible
        // empty-state layout counts as 0 whatever the adapter holds.
        fun rows(tab: View?): Int? = when {
            tab == null -> null
            tab.findViewById<View>(R.id.empty_trips_layout).visibility == View.VISIBLE -> 0
            else -> rowCount(tab.findViewById(R.id.trips_recycler_view))
        }
        waitFor("$upcoming upcoming and $past past rows") {
            // The pages are looked up afresh on every poll instead of being captured once.
            rows(pager(activity).getUpcomingView()) == upcoming && rows(pager(activity).getPastView()) == past
        }
    }

    /** The texts of one list row (as laid out). */
    fun rowTexts(list: RecyclerView, position: Int): List<String> {
        // Only laid-out rows have a view holder; an off-screen position gives null and fails the
        // assertion.
        val holder = list.findViewHolderForAdapterPosition(position)
        assertNotNull("row $position is not laid out", holder)
        return visibleTexts(holder!!.itemView)
    }

    fun visibleTexts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A view that is not VISIBLE cuts off its whole subtree, even children that are
            // themselves VISIBLE.
            if (v.visibility != View.VISIBLE) return
            // The walk is depth-first, parent before children, so the list follows layout order;
            // blank texts are dropped.
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }
}
