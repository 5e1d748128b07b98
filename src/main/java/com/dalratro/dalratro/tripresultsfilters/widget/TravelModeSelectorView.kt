package com.dalratro.dalratro.tripresultsfilters.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratro.dalratro.R
import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.ButtonState
import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.Selector2WayView
import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.Selector3WayView
import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.Selector4WayView
import app.filters.FilterListener
import app.epoxy.models.ViewIds
import app.travelmode.listener.TravelModeSelector

/**
 * A view for showing and controlling the travel mode selector view.
 *
 * <p>Three selector styles are possible depending on the number
 * of possible vehicles, 2, 3, or 4.</p>
 */
class TravelModeSelectorView : ConstraintLayout{


    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context,attrs,defStyleAttr)

    /**
     * The current travel mode selector view, one of three styles
     * depending on the number of vehicles to display and select
     * amongst.
     */
    var travelModeSelector: TravelModeSelector? = null

    /**
     * Passes the flag on to the current selector.
     * @param enabled Flag handed to the selector.
     */
    fun setSelectorAnimated(enabled: Boolean) {
        // Stores the flag as analyticsEnabled on the selector. Before setupSelector has created a
        // selector, this does nothing.
        travelModeSelector?.setAnalyticsEnabled(enabled)
    }

    /**
     * Allows the travel mode selector to be reset.
     */
    fun resetSelector() {
        // Does nothing until setupSelector has created a selector.
        travelModeSelector?.resetButtons()
    }

    /**
     * Inflate the travel mode selector matching the number of vehicle
     * types, bind it and add it to the layout.
     *
     * @param listener Filter event listener object.
     * @param newButtonState The states of the selector buttons.
     * @param vehicleTypes The vehicle types to show, one per button.
     * @param animateAnalytics Flag passed on to the selector.
     */
    fun setupSelector(listener: FilterListener,
                      newButtonState: List<ButtonState>,
                      vehicleTypes: ArrayList<String>,
                      animateAnalytics: Boolean) {

        // Set up the selector.
        when (vehicleTypes.size) {
            // The vehicle count picks the layout: 2, 3 or 4 buttons. Any other count inflates
            // nothing and leaves travelModeSelector as it was.
            2 -> {
                // Inflated with no parent, so layout_ attributes on the layout root are not
                // applied. The view is attached by addView below.
                val inflater = LayoutInflater.from(context)
                    .inflate(R.layout.tripresultsfilters_travelmode_2way_selector,null) as Selector2WayView
                // Assigned before binding, so travelModeSelector is already set if bindSelector
                // throws on a short vehicleTypes list.
                travelModeSelector = inflater
                inflater.bindSelector(listener,newButtonState,vehicleTypes,animateAnalytics)
            }

            3 -> {
                val inflater = LayoutInflater.from(context)
                    .inflate(R.layout.tripresultsfilters_travelmode_3way_selector,null) as Selector3WayView
                travelModeSelector = inflater
                inflater.bindSelector(listener,newButtonState,vehicleTypes,animateAnalytics)
            }

            4 -> {
                val inflater = LayoutInflater.from(context)
                    .inflate(R.layout.tripresultsfilters_travelmode_4way_selector,null) as Selector4WayView
                travelModeSelector = inflater
                // The four-way selector binds through bindVehicles, not bindSelector.
                inflater.bindVehicles(listener,newButtonState,vehicleTypes,animateAnalytics)
            }
        }

        // Finally, add the selector to its container.
        if (travelModeSelector != null) {
            // addView throws if the selector already has a parent, so each inflated selector can
            // be added only once.
            findViewById<LinearLayout>(ViewIds.travel_mode_selector_layout).addView(travelModeSelector!!)
        }

    }

    fun getNumActiveFilters() : Int {
        // Returns 0 before any selector exists.
        return travelModeSelector?.numActiveFilters ?: 0
    }

    fun getSelectorState() : ArrayList<Boolean> {
        // Returns an empty list before any selector exists.
        return travelModeSelector?.selectorState ?: arrayListOf()
    }

    fun setInitialState(activeVehicleFilter: ArrayList<Boolean>) {
        // Each style is cast and called separately. With no selector, the state is dropped, so
        // call this after setupSelector.
        when (travelModeSelector) {
            is Selector2WayView -> {
                (travelModeSelector as Selector2WayView).setInitialState(activeVehicleFilter)
                return
            }

            is Selector3WayView -> {
                (travelModeSelector as Selector3WayView).setInitialState(activeVehicleFilter)
                return
            }

            is Selector4WayView -> {
                (travelModeSelector as Selector4WayView).setInitialState(activeVehicleFilter)
                return
            }
        }
    }

}
