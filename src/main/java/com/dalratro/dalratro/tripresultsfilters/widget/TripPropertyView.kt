package com.dalratro.dalratro.tripresultsfilters.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsManager
import com.google.gson.Gson
import app.filters.FilterListener
import app.epoxy.models.ViewIds

/**
 * View to present controls for other overlying trip property filters, such as direct trip only
 * results and include nearby stations as well as provide properties to access these control
 * states.
 */
internal class TripPropertyView : ConstraintLayout {

    /**
     * A filter listener, queried for the trip count when logging analytics.
     */
    var listener: FilterListener? = null

    /**
     * Whether this view filters return trips.
     */
    private var returnTrip = false

    /**
     * Report whether direct trip only switch is checked or not.
     * @return State direct trips only value.
     */
    fun isDirectTripsOnly() : Boolean {
        return findViewById<SwitchCompat>(ViewIds.direct_trips_switch).isChecked
    }

    /**
     * Report whether include nearby station switch is checked or not.
     * @return Enabled (checked) include nearby setting.
     */
    fun isIncludeNearbyStations() : Boolean {
        return findViewById<SwitchCompat>(ViewIds.include_nearby_switch).isChecked
    }

    /**
     * Allows an outside view to programmatically turn on the nearby
     * stations filter.
     */
    fun selectIncludeNearby() {
        // Setting isChecked fires the change listeners from onFinishInflate whenever the state
        // actually changes. So this can log analytics for both switches.
        findViewById<SwitchCompat>(ViewIds.include_nearby_switch).isChecked = true
        findViewById<SwitchCompat>(ViewIds.direct_trips_switch).isChecked = false
    }

    /**
     * Constructors.
     */
    @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) :
            super(context, attrs, defStyleAttr)

    /**
     * Local flag to enable and disable analytics.
     */
    private var analyticsEnabled: Boolean = false

    /**
     * Enable or disable analytics.
     * @param enabled Flag to enable analytics.
     */
    fun enableAnalytics(enabled: Boolean) {
        analyticsEnabled = enabled
    }


    /**
     * Initializer.
     * @param listener Filter listener object.
     */
    fun initialize(listener: FilterListener, returnTripView: Boolean) {
        // Until this runs, no events are logged because there is no listener, and trip_type
        // reports "depart".
        this.listener = listener
        returnTrip = returnTripView
    }

    /**
     * Allow an outside view to query the number of active filters
     * for the trips list header to show filter active counts.
     *
     * @return Number of active trip property filters.
     */
    fun getNumActiveFilters() : Int {
        // Include nearby counts as active when it is unchecked, and direct trips when it is
        // checked. For example, nearby off and direct on gives 1 + 1 = 2; nearby on and direct off
        // gives 0.
        return  (if (findViewById<SwitchCompat>(ViewIds.include_nearby_switch).isChecked) 0 else 1) +
                (if (findViewById<SwitchCompat>(ViewIds.direct_trips_switch).isChecked) 1 else 0)
    }

    /**
     * Secondary view post-inflate initializer.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // These listeners only log analytics. They fire for programmatic changes as well as taps.
        findViewById<SwitchCompat>(ViewIds.include_nearby_switch).setOnCheckedChangeListener { v, checked ->
            onNearbyChecked(this, v, checked)}
        findViewById<SwitchCompat>(ViewIds.direct_trips_switch).setOnCheckedChangeListener { v, checked ->
            onDirectChecked(this, v, checked)}
    }

    /**
     * Programmatically initialize the direct trips only switch.
     * @param enabled Flag determines if this switch is enabled.
     */
    fun setDirectTripsOnly(enabled: Boolean) {
        // Changing the state here also triggers the direct trips listener and may log an event.
        findViewById<SwitchCompat>(ViewIds.direct_trips_switch).isChecked = enabled
    }

    /**
     * Programmatically initialize the include nearby stations state.
     * @param enabled Flag determining if include nearby is checked.
     */
    fun setIncludeNearbyStations(enabled: Boolean) {
        // Changing the state here also triggers the include nearby listener and may log an event.
        findViewById<SwitchCompat>(ViewIds.include_nearby_switch).isChecked = enabled
    }

    /**
     * Log an analytics event for the interaction, using the
     * listener's trip count.
     */
    private fun onNearbyChecked(tripPropertyView: TripPropertyView, switch: CompoundButton, checked: Boolean) {
        // With no listener set, nothing is logged.
        val trips = tripPropertyView.listener?.getTripCount() ?: return
        tripPropertyView.logFilterClick("include_nearby", checked, trips)
    }

    /**
     * Log an analytics event for the interaction, using the
     * listener's trip count.
     */
    private fun onDirectChecked(tripPropertyView: TripPropertyView, switch: CompoundButton, checked: Boolean) {
        val trips = tripPropertyView.listener?.getTripCount() ?: return
        tripPropertyView.logFilterClick("direct_trips", checked, trips)
    }

    /**
     * Every filter stamps the same type of analytics, manage
     * them here.
     */
    private fun logFilterClick(filterName: String, selected: Boolean, trips: Int) {
        // analyticsEnabled starts false, so nothing is tracked until enableAnalytics(true) is
        // called.
        if (!analyticsEnabled) return
        val extraMap = HashMap<String,Any>()
        extraMap["selected"]    = selected
        extraMap["num_trips"]   = trips
        extraMap["trip_type"]    = getTripType()
        // For selected=true, 12 trips and a departing view, this holds "selected":true,
        // "num_trips":12 and "trip_type":"depart".
        val extra = Gson().toJson(extraMap)
        AnalyticsManager.trackStructuredEvent("carrier_filter", "click", filterName, extra)
    }

    /**
     * @return "return" for a return trip, otherwise "depart".
     */
    private fun getTripType(): String {
        return if (returnTrip) "return" else "depart"
    }

}
