/*
 * One tab of the trips screen. It lists trips or orders in a RecyclerView, or shows an empty-state
 * layout with a search button when the list is empty. setup(activity, tabIndex) must run before
 * showTrips or showOrders, because both read the lateinit activity and throw if it is unset. For
 * orders with a footer, a scroll listener asks the activity for the next remote page once the end
 * comes into view. It then removes itself, and the next showOrders call adds a new one.
 */
package com.dalratro.dalratro.mytrips.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.tix.trips.OrderModel
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt

import app.epoxy.models.ViewIds
import app.mytrips.list.MyTripsAdapter
import app.mytrips.list.TripsAdapter

import trips.Trip

class MyTripsTabView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var activity: MyTripsActivity

    fun showTrips(trips: ArrayList<Trip>) {
        if (trips.isEmpty()) {
            findViewById<ConstraintLayout>(ViewIds.empty_trips_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(ViewIds.empty_trips_layout).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).visibility = View.VISIBLE
            // Appends an empty Trip to the caller's own list, so the adapter receives one more
            // item than there are trips.
            trips.add(Trip())
            val manager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).layoutManager = manager
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).adapter = MyTripsAdapter(activity, trips)
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).setHasFixedSize(false)
        }
    }

    fun showOrders(trips: ArrayList<OrderModel>, hasFooter: Boolean) {
        if (trips.isEmpty()) {
            findViewById<ConstraintLayout>(ViewIds.empty_trips_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(ViewIds.empty_trips_layout).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).visibility = View.VISIBLE
            // As in showTrips, a blank OrderModel is appended to the caller's list, whether or not
            // hasFooter is set.
            trips.add(OrderModel("", "", "", null, listOf(), null, ""))
            val manager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).layoutManager = manager
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).adapter = TripsAdapter(activity, trips, hasFooter)
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).setHasFixedSize(true)
            // One paging listener at most: an earlier one is removed before a new one is added.
            findViewById<RecyclerView>(ViewIds.trips_recycler_view).clearOnScrollListeners()
            if (hasFooter)
                findViewById<RecyclerView>(ViewIds.trips_recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    // asks the activity for the next page once the end of the list is visible
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val teh_offset  = manager.childCount
                        val itemCount   = manager.itemCount
                        // Fires when the first visible index plus the number of visible children
                        // reaches the item count. With 20 items and 5 children shown from index
                        // 15, 15 + 5 = 20 triggers the load; starting from index 14 it does not.
                        if ((teh_offset + manager.findFirstVisibleItemPosition()) >= itemCount) {
                            // onScrolled fires on every scroll step: the listener removes itself
                            // so the next page is asked for once; showOrders adds a new one.
                            recyclerView.removeOnScrollListener(this)
                            activity.loadRemoteOrders()
                        }
                    }
                })
        }

    }

    /**
     * Index 0 gets the no-upcoming-trips message and any other index gets the no-past-trips
     * message.
     */
    fun setup(activity: MyTripsActivity, tabIndex: Int) {
        this.activity = activity
        // setup message
        if (tabIndex == 0)
            findViewById<TextView>(ViewIds.empty_trips_message).text = activity.getString(R.string.mytrips_no_upcoming_trips_message)
        else
            findViewById<TextView>(ViewIds.empty_trips_message).text = activity.getString(R.string.mytrips_no_past_trips_message)

        // Opens the search screen with navdrawer_switch set to true, then finishes the hosting
        // activity so it is no longer in the back stack.
        findViewById<TextView>(ViewIds.search_button).setOnClickListener {
            val intent = Intent(activity, SearchActivityKt::class.java)
            intent.putExtra("navdrawer_switch", true)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
