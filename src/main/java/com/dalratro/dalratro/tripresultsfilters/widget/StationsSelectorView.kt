/*
 * Shows one row per station with a select-all/deselect-all toggle, passes each station toggle to a
 * listener and sends analytics events. bind inflates a StationsItemView for each station into the
 * stations list container. The toggle's own text is the only record of its state:
 * onSelectAllClicked reads it to choose a direction, and updateSelectAllText rewrites it only when
 * every row or no row is checked. Analytics events go out only after setAllEnabled(true) and while
 * a listener is set, which also supplies the trip count. Every child lookup goes through
 * findCachedView, which remembers views it has found, keyed by id.
 */
package com.dalratro.dalratro.tripresultsfilters.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import app.analytics.AnalyticsManager
import app.epoxy.models.ViewIds
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.tripresultsfilters.model.StationFiltersModel as TripStationFilters

class StationsSelectorView: ConstraintLayout, StationsItemView.StationListener {

    /**
     * Receives station toggles and supplies the trip count; while it is null, toggles are not
     * forwarded and no analytics event is sent.
     */
    var listener: SelectorListener? = null
    private var returnTrip: Boolean = false
    /**
     * Gates both tracking methods; only setAllEnabled changes it.
     */
    private var enabled: Boolean = false
    interface SelectorListener {
        fun getTripCount(): Int
        fun onStationToggled(stationId: String, enabled: Boolean)
    }

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * Resets the label to the select-all text, so the next click on it selects every row again.
     */
    private fun deselectAll() {
        findCachedView<TextView>(ViewIds.stationsSelectAll).text = context.getString(R.string.tripfilters_select_all)

        val container = findCachedView<LinearLayout>(ViewIds.stationsList)
        container.children.forEach {
            (it as StationsItemView).setChecked(false)
        }

        listener?.getTripCount()?.let { this.trackSelectAll(false, it) }
    }

    private fun selectAll() {
        findCachedView<TextView>(ViewIds.stationsSelectAll).text = context.getString(R.string.tripfilters_deselect_all)

        val container = findCachedView<LinearLayout>(ViewIds.stationsList)
        container.children.forEach {
            (it as StationsItemView).setChecked(true)
        }

        listener?.getTripCount()?.let { this.trackSelectAll(true, it) }
    }

    /**
     * Example: selected=true, 12 trips and returnTrip false give JSON with selected true,
     * num_trips 12 and trip_type "depart".
     */
    private fun trackSelectAll(selected: Boolean, numTrips: Int) {
        if (!enabled) return
        val props = HashMap<String, Any>()
        props["selected"] = selected
        props["num_trips"] = numTrips
        props["trip_type"] = tripType
        AnalyticsManager.trackStructuredEvent(
            "carrier_filter",
            "click",
            "select_stations",
            Gson().toJson(props))
    }

    private fun trackStationToggle(stationId: String, isEnabled: Boolean, numTrips: Int, stationType: String) {
        if (!enabled) return
        val props = HashMap<String, Any>()
        props["station_id"] = stationId
        props["station_type"] = stationType
        props["selected"] = isEnabled
        props["num_trips"] = numTrips
        props["trip_type"] = tripType
        AnalyticsManager.trackStructuredEvent(
            "carrier_filter",
            "click",
            "enable_station",
            Gson().toJson(props))
    }

    /**
     * Any label text other than the select-all string counts as "deselect", including a label left
     * unchanged by updateSelectAllText.
     */
    private fun onSelectAllClicked(v: View) {
        val text = this.findCachedView<TextView>(ViewIds.stationsSelectAll).text
        if (text == context.getString(R.string.tripfilters_select_all)) {
            selectAll()
        } else {
            deselectAll()
        }
    }

    /**
     * Example: 3 checked and 0 unchecked gives the deselect-all text; 2 checked and 1 unchecked
     * leaves the label as it was; an empty list makes both counts 0, so the first branch shows the
     * select-all text.
     */
    private fun updateSelectAllText() {
        val count = IntArray(2) // [enabled, disabled]
        val container = findCachedView<LinearLayout>(ViewIds.stationsList)
        container.children.forEach {
            if ((it as StationsItemView).isChecked()) {
                count[0]++
            } else {
                count[1]++
            }
        }

        if (count[0] == 0) {
            findCachedView<TextView>(ViewIds.stationsSelectAll).text =
                    context.getString(R.string.tripfilters_select_all)
        } else if (count[1] == 0) {
            findCachedView<TextView>(ViewIds.stationsSelectAll).text =
                    context.getString(R.string.tripfilters_deselect_all)
        }
    }

    private val tripType: String
        get() {
            return if (returnTrip) "return" else "depart"

        }

    /**
     * Also passes the flag to every row, so the rows' own tracking follows this view's setting.
     */
    fun setAllEnabled(enabled: Boolean) {
        this.enabled = enabled
        val container = findCachedView<LinearLayout>(ViewIds.stationsList)
        container.children.forEach { (it as StationsItemView?)?.setTrackingEnabled(enabled) }
    }

    fun initSelectAll() {
        selectAll()
    }

    /**
     * Rows are appended to whatever the container already holds; departure chooses the type string
     * ("departure" or "arrival") handed to each row.
     */
    fun bind(listener: SelectorListener, tripStationFilters: TripStationFilters, departure: Boolean, returnTrip: Boolean) {
        this.listener = listener
        this.returnTrip = returnTrip
        val inflater = LayoutInflater.from(context)
        for (station in tripStationFilters.stations) {
            val itemView =
                    inflater.inflate(R.layout.tripresultsfilters_stations_item, null) as StationsItemView
            if (departure) {
                itemView.bind(this, station, "departure")
            } else {
                itemView.bind(this, station, "arrival")
            }
            this.findCachedView<LinearLayout>(ViewIds.stationsList).addView(itemView)
        }
    }

    /**
     * Rows with no matching station in departStationFilters keep their current checked state.
     */
    fun applyDepartFilters(departStationFilters: TripStationFilters) {
        // reselect stations selected from the depart view
        val container = this.findCachedView<LinearLayout>(ViewIds.stationsList)
        container.children.forEach {
            val item = (it as StationsItemView?)
            item?.let {
                departStationFilters.findStation(it.stationId)?.let { departStation ->
                    it.setChecked(departStation.isEnabled)
                }
            }
        }
    }

    /**
     * Each row does a linear search of the list, so hidden rows are exactly those whose id is
     * absent.
     */
    fun setActiveStations(activeDepartStationList: ArrayList<String>) {
        val container = this.findCachedView<LinearLayout>(ViewIds.stationsList)
        container.children.forEach {
            val item = (it as StationsItemView?)
            item?.let {
                if (activeDepartStationList.contains(it.stationId)) {
                    it.setItemVisible(true)
                } else {
                    it.setItemVisible(false)
                }
            }
        }
    }

    /**
     * The label is refreshed before the listener hears of the toggle, and the trip count for the
     * event is read only after the listener has been told.
     */
    override fun onStationChecked(stationId: String, enabled: Boolean, stationType: String) {
        updateSelectAllText()
        listener?.onStationToggled(stationId, enabled)
        listener?.getTripCount()?.let {
            trackStationToggle(stationId, enabled, it, stationType)
        }
    }

    /**
     * Counts rows that are visible and unchecked. Example: 5 rows, 1 hidden, and 3 of the 4
     * visible ones checked give 1; a hidden unchecked row never counts.
     */
    fun getNumActiveFilters(): Int {
        val container = findCachedView<LinearLayout>(ViewIds.stationsList)
        return container.children.fold(0, { acc, it ->
            var ret = acc
            val item = (it as StationsItemView)
            if (item.visibility == View.VISIBLE && !item.isChecked()) {
                ret++
            }
            ret
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findCachedView<TextView>(ViewIds.stationsSelectAll).setOnClickListener { onSelectAllClicked(it) }
        // Runs during inflation, when enabled still holds its default false, so selectAll sends no
        // event here.
        initSelectAll()
    }

    var viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks up a view by id, remembering views that were found
    fun <T : View?> findCachedView(id: Int): T {
        var view = viewCache[id]
        // Ids that are not found are not cached, so each later call searches again.
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }
}
