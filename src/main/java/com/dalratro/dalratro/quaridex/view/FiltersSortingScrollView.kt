/*
 * A horizontal strip of sort buttons next to a filter button that carries a count badge. setup
 * must run first: it stores the listener, wires the filter button, inflates five sort buttons into
 * the container and quietly activates the one at index 1. When a button reports a click,
 * onSelectionChanged turns the other buttons off, forwards the option to the listener and logs an
 * analytics event. updateSummaries fills the button subtitles from trip data, while
 * setIsLoadingData and setNumActiveFilters change how the filter button looks. Child views are
 * looked up through a cache that stores only successful lookups.
 */
package com.dalratro.dalratro.quaridex.view

import app.analytics.AnalyticsManager
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.MultiTripModel
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import app.util2.ButtonAnimator
import app.util2.ContextUtils
import app.util2.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Used for inflating the scrollview wrapper,
 * attaching sort buttons and handling their interaction.
 */

class FiltersSortingScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr),
    FiltersSortingButtonView.OnSortButtonListener {

    /**
     * Set in setup; until then the ?. calls drop every selection and filter click.
     */
    private var listener: SortSelectionListener? = null

    /**
     * Same caching rules as in FiltersSortingButtonView: hits are kept and misses are retried.
     */
    private val views = HashMap<Int, View>()

    interface SortSelectionListener {
        fun onSortSelected(option: SortOption)
        fun onFiltersClicked()
    }

    enum class SortOption {
        /**
         * setup adds buttons for the first five values only; NotSet is the button's unbound value
         * and falls into the empty else branch of onSelectionChanged.
         */
        Recommended, Cheapest, Earliest, Latest, Fastest, NotSet
    }

    fun setup(listener: SortSelectionListener) {
        this.listener = listener

        // forward filter button clicks to the listener
        findCachedView(ViewIds.filters_button)!!.setOnClickListener { onFilterButtonClicked(this, it) }

        // build up our sort buttons (subtitles handled later)
        addButton(SortOption.Recommended, context.getString(R.string.quaridex_auto_header))
        // Buttons are appended in this order, so with an empty container Cheapest lands at index
        // 1, the child that selectDefault activates.
        addButton(SortOption.Cheapest, context.getString(R.string.quaridex_cheapest))
        addButton(SortOption.Earliest, context.getString(R.string.quaridex_earliest_header))
        addButton(SortOption.Latest, context.getString(R.string.quaridex_latest_header))
        addButton(SortOption.Fastest, context.getString(R.string.quaridex_fastest))

        // select the default by default
        selectDefault()
    }

    // callback for button set changing
    override fun onSelectionChanged(option: SortOption, isSet: Boolean) {
        // ensure the other buttons are disabled
        val container = findCachedView(ViewIds.filters_sorting_view_container)!! as ViewGroup
        // The clicked button keeps its state because its id matches the option, and children that
        // are not sort buttons are skipped.
        for (i in 0..(container.childCount - 1)) {
            var view = container.getChildAt(i)!!
            if (view is FiltersSortingButtonView) {
                if (view.getButtonId() != option) {
                    view.setActive(false)
                }
            }
        }

        // notify the listener and track the chosen sort
        when (option) {
            // Each branch forwards the option and logs its own analytics name; Recommended is
            // logged as "wanderlist", not as its enum name.
            SortOption.Recommended -> {
                listener?.onSortSelected(SortOption.Recommended)
                trackSort("wanderlist")
            }
            SortOption.Cheapest -> {
                listener?.onSortSelected(SortOption.Cheapest)
                trackSort("cheapest")
            }
            SortOption.Earliest -> {
                listener?.onSortSelected(SortOption.Earliest)
                trackSort("earliest")
            }
            SortOption.Latest -> {
                listener?.onSortSelected(SortOption.Latest)
                trackSort("latest")
            }
            SortOption.Fastest -> {
                listener?.onSortSelected(SortOption.Fastest)
                trackSort("fastest")
            }
            else -> {
            }
        }
    }

    /**
     * parent is always this view, passed from the lambda in setup.
     */
    private fun onFilterButtonClicked(parent: FiltersSortingScrollView, clicked: View) {
        // just proxy the click event to the listener
        parent.listener?.onFiltersClicked()
    }

    /**
     * Calls setActive directly, so onSelectionChanged is not triggered: no listener call, no
     * analytics and no other button turned off. It also shows the plain filter icon and hides the
     * badge.
     */
    fun selectDefault() {
        // quietly activate our default selection (bypass the listener)
        val layout = findCachedView(ViewIds.filters_sorting_view_container)!! as LinearLayout
        // Fails if the container has fewer than two children or if child 1 is not a sort button.
        val defaultButton: FiltersSortingButtonView = layout.getChildAt(1)!! as FiltersSortingButtonView
        defaultButton.setActive(true)
        // update the filter button

        (findCachedView(ViewIds.filters_icon) as ImageView).setVisibility(View.VISIBLE)
        findCachedView(ViewIds.filters_badge)!!.setVisibility(View.GONE)
        (findCachedView(ViewIds.filters_badge_count) as TextView).setVisibility(View.GONE)
    }

    // fill each sort button's subtitle from the given trips
    fun updateSummaries(psearchTrips: ArrayList<MultiTripModel>) {
        // never include rental cars in our calculations
        val trips = ArrayList<MultiTripModel>()
        // Trips whose trip_id is "RENTALCARS" are dropped before counting and before any min or
        // max is taken.
        for (m in psearchTrips) {
            if (m.trip_id != "RENTALCARS") {
                trips.add(m)
            }
        }

        val autoBodyFormat = resources.getString(R.string.quaridex_auto_body)

        // with no trips, show a zero count and clear the other subtitles
        if (trips.size <= 0) {
            val autoItem = findButton(SortOption.Recommended)
            if (autoItem != null) {
                autoItem.setSubTitle(String.format(autoBodyFormat, 0))
            }
            findButton(SortOption.Cheapest)?.setSubTitle("")
            findButton(SortOption.Earliest)?.setSubTitle("")
            findButton(SortOption.Latest)?.setSubTitle("")
            findButton(SortOption.Fastest)?.setSubTitle("")
            return
        }

        // time formatter setup
        val timeFormat = resources.getString(R.string.quaridex_time_format)
        val locale = ContextUtils.getLocale(context)
        val timeFormatter: SimpleDateFormat = SimpleDateFormat(timeFormat, locale)
        // The formatter works in UTC so that the epoch shifted by hand below prints as the stop's
        // local clock, whatever the device zone is.
        timeFormatter.timeZone = TimeZone.getTimeZone("UTC")

        // start from the first trip
        val count: Int = trips.size
        // Every tracker is seeded from the first trip; comparing that trip with itself in the loop
        // changes nothing.
        var cheapestTrip = trips.get(0)
        var durationVal: Double = cheapestTrip.durationInHours
        var start_utc_dep: Long = cheapestTrip.depart_datetime_utc
        var start_tz_dep = cheapestTrip.depart_timezone_offset
        // Seeded from departure time, and the loop also compares departures, so Latest shows the
        // latest departure, not an arrival.
        var finish_utc_arr: Long = cheapestTrip.depart_datetime_utc
        var finish_tz_arr = cheapestTrip.depart_timezone_offset

        for (mm in trips) {
            // lowest price, shortest duration, earliest and latest departure
            if (mm.getMultiTripPrice().compareTo(cheapestTrip.getMultiTripPrice()) < 0) {
                cheapestTrip = mm
            }
            if (mm.durationInHours < durationVal) {
                durationVal = mm.durationInHours
            }
            // Each offset is taken from the same trip as its extreme departure, so time and zone
            // stay paired.
            if (mm.depart_datetime_utc < start_utc_dep) {
                start_utc_dep = mm.depart_datetime_utc
                start_tz_dep = mm.depart_timezone_offset
            }
            if (mm.depart_datetime_utc > finish_utc_arr) {
                finish_utc_arr = mm.depart_datetime_utc
                finish_tz_arr = mm.depart_timezone_offset
            }
        }

        // shift the UTC departure seconds by the stop's timezone offset (in hours), then format
        val departTimeString = timeFormatter.format(Date((start_utc_dep + start_tz_dep * 3600.0).toLong() * 1000L))
        val durationString = DateUtils.formatHoursDecimal(durationVal)
        val finishTimeString = timeFormatter.format(Date((finish_utc_arr + finish_tz_arr * 3600.0).toLong() * 1000L))

        // summaries
        findButton(SortOption.Recommended)?.setSubTitle(String.format(autoBodyFormat, count))
        findButton(SortOption.Cheapest)?.setSubTitle(CurrencyManager.formatPrice(context, cheapestTrip.getMultiTripPrice()))
        findButton(SortOption.Earliest)?.setSubTitle(DateUtils.normalizeMeridiem(departTimeString))
        findButton(SortOption.Latest)?.setSubTitle(DateUtils.normalizeMeridiem(finishTimeString))
        findButton(SortOption.Fastest)?.setSubTitle(durationString)
    }

    // loading/ready state for our filter button
    fun setIsLoadingData(isLoading: Boolean) {
        // While loading, the active filter button is swapped for the deactivated one at once; when
        // loading ends, both views are passed to ButtonAnimator.crossFade, the deactivated one
        // first.
        when (isLoading) {
            true  -> {
                (findCachedView(ViewIds.filters_button) as ConstraintLayout).setVisibility(View.GONE)
                (findCachedView(ViewIds.filters_button_deactivated) as ConstraintLayout).setVisibility(View.VISIBLE)
            }
            false -> {
                ButtonAnimator.crossFade((findCachedView(ViewIds.filters_button_deactivated) as ConstraintLayout), (findCachedView(ViewIds.filters_button) as ConstraintLayout))
            }
        }
    }

    // the badge on the main container button
    // abs number total filters applied
    fun setNumActiveFilters(numFilters: Int) {
        // Only 0 shows the plain icon; any other value, negatives included, shows the badge with
        // that number as text.
        when (numFilters) {
            0 -> {
                (findCachedView(ViewIds.filters_icon) as ImageView).setVisibility(View.VISIBLE) // filter icon
                findCachedView(ViewIds.filters_badge)!!.setVisibility(View.GONE) // badge circle
                (findCachedView(ViewIds.filters_badge_count) as TextView).setVisibility(View.GONE) // circle inner number
                (findCachedView(ViewIds.filters_badge_count) as TextView).setText("") // circle inner number
            }
            else -> {
                (findCachedView(ViewIds.filters_icon) as ImageView).setVisibility(View.GONE) // filter icon
                findCachedView(ViewIds.filters_badge)!!.setVisibility(View.VISIBLE) // badge circle
                (findCachedView(ViewIds.filters_badge_count) as TextView).setVisibility(View.VISIBLE) // circle inner number
                (findCachedView(ViewIds.filters_badge_count) as TextView).setText(numFilters.toString()) // circle inner number
            }
        }
    }

    /**
     * With attachToRoot false, inflate returns the button itself, using the container only for
     * layout params; it is bound with an empty subtitle and then added, and updateSummaries fills
     * the subtitle later.
     */
    private fun addButton(option: SortOption, title: String) {
        // you can inflate a view NOT attached to its parent layout instance
        val self = LayoutInflater.from(context).inflate(R.layout.view_filters_sorting_button, (this.findCachedView(ViewIds.filters_sorting_view_container)!! as LinearLayout), false)
        (self as FiltersSortingButtonView).bind(this, option, title, "") // have to typecast the inflater result
        (findCachedView(ViewIds.filters_sorting_view_container) as LinearLayout).addView(self)
    }

    /**
     * Linear scan that returns the first child bound to the option, or null if there is none, as
     * before setup runs.
     */
    private fun findButton(option: SortOption): FiltersSortingButtonView? {
        val container = findCachedView(ViewIds.filters_sorting_view_container)!! as ViewGroup
        for (i in 0..(container.childCount - 1)) {
            // only consider the child views if they are our buttons
            var view: View = container.getChildAt(i)!!
            if (view is FiltersSortingButtonView) {
                if (view.getButtonId() == option) {
                    return view
                }
            }
        }
        return null
    }

    /**
     * Sends the params as a JSON string, e.g. {"sort_name":"cheapest"} for the Cheapest button.
     */
    private fun trackSort(sortName: String) {
        val params = mutableMapOf<String, String>()
        params["sort_name"] = sortName
        AnalyticsManager.trackStructuredEvent("search_results", "select", "sort_by", Gson().toJson(params))
    }

    /**
     * The early return inside getOrPut skips the cache on a miss, so only found views are stored.
     */
    fun findCachedView(id: Int): View? {
        return views.getOrPut(id) { findViewById(id) ?: return null }
    }

}
