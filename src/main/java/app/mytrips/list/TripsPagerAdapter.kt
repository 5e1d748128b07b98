/*
 * Supplies a two-page ViewPager of trip lists: page 0 shows upcoming trips and any other position
 * shows past trips. Each page inflates a MyTripsTabView, sets it up with the activity and its
 * position, adds it to the container and asks the activity to load trips. The created views are
 * kept so the activity can reach them through the getters once the pager has instantiated them.
 */
package app.mytrips.list

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.dalratro.dalratro.R
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.mytrips.view.MyTripsTabView

class TripsPagerAdapter(
        private val activity: MyTripsActivity
) : PagerAdapter() {

    /**
     * Both stay null until instantiateItem has created the matching page.
     */
    private var upcomingView: MyTripsTabView? = null
    private var pastView: MyTripsTabView? = null

    override fun destroyItem(
            container: ViewGroup,
            position: Int,
            item: Any
    ) {
        // The item is the view that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView(item as View)
    }

    override fun getCount(): Int {
        // The count is fixed at two pages, so getPageTitle and instantiateItem treat every
        // non-zero position as the past list.
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0)
            activity.getString(R.string.mytrips_upcoming_trips)
        else
            activity.getString(R.string.mytrips_past_trips)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: MyTripsTabView

        // Display upcoming trips list
        if (position == 0) {
            // The view is inflated detached and then added explicitly, because PagerAdapter
            // expects instantiateItem to add it to the container.
            view = activity.getLayoutInflater()
                    .inflate(
                            R.layout.activity_mytrips_tab_kt,
                            container,
                            false
                    ) as MyTripsTabView
            upcomingView = view

            // Setup list view
            view.setup(activity, position)

            container.addView(view)

            // Each page creation, including re-creation after destroyItem, triggers another
            // loadTrips call on the activity.
            activity.loadTrips()
        } else { // Display past trips list
            view = activity.getLayoutInflater()
                    .inflate(
                            R.layout.activity_mytrips_tab_kt,
                            container,
                            false
                    ) as MyTripsTabView
            pastView = view

            // Setup list view
            view.setup(activity, position)

            container.addView(view)
            activity.loadTrips()
        }
        return view
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // Keys and views are the same objects, so an identity-style equality check is enough.
        return view == item
    }

    fun getUpcomingView() : MyTripsTabView? {
        return upcomingView
    }

    fun getPastView(): MyTripsTabView? {
        return pastView
    }
}
