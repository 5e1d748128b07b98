/*
 * Shows one station row with a checkbox and a directions area, and once bound reports check
 * changes with the station id and type to a listener. Clicking the row toggles the checkbox.
 * Clicking the directions area logs analytics and fetches the station on a background thread. Back
 * on the UI thread it either shows an error toast, or shows a notice and opens a maps location at
 * the station's coordinates. The checked state is stored only as image visibility, and bind must
 * set the station and type before the id getter, the directions click or any reported change can
 * work.
 */
package com.dalratro.dalratro.tripresultsfilters.widget

import app.analytics.AnalyticsManager
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.dalratro.dalratro.R
import app.filters.LocationFilter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.util2.BuildInfo
import app.util2.ContextUtils

class StationsItemView : ConstraintLayout {
    val className: String = StationsItemView::class.java.simpleName

    // The listener is only notified once the item has been bound
    private var checked: Boolean = false
    lateinit var station: LocationFilter
    lateinit var stationType: String
    var listener: StationListener? = null
    /**
     * Controls only the directions event; the screen view in openMap is logged either way.
     */
    private var trackingEnabled = false

    /**
     * Reads the lateinit station, so it throws if used before bind.
     */
    val stationId get() = station.id

    interface StationListener {
        fun onStationChecked(id: String, isChecked: Boolean, stationType: String)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        this.setOnClickListener { this.onCheckboxClicked(this) }
    }

    /**
     * Walks the chain of wrapped contexts until it reaches an Activity. It returns null if the
     * chain ends without one, e.g. for an application context.
     */
    private val activity: Activity?
        get() {
            var context = context
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                context = (context as ContextWrapper).baseContext
            }
            return null
        }

    private fun trackDirections(stationId: String, stationType: String) {
        if (!this.trackingEnabled) return

        val data = HashMap<String, String>()
        data.put("station_id", stationId)
        data.put("station_type", stationType)

        AnalyticsManager.trackStructuredEvent(
            "carrier_filter", "click",
            "directions", Gson().toJson(data)
        )
    }

    private fun onCheckboxClicked(stationsItemView: StationsItemView) {
        stationsItemView.toggleChecked()
    }

    private fun onDirectionsClicked(stationsItemView: StationsItemView) {
        stationsItemView.openMap(stationsItemView.stationId)
    }

    private fun openMap(stationId: String) {
        trackDirections(stationId, stationType)

        AnalyticsManager.trackScreenView("Maps Screen")

        // With no Activity in the context chain nothing is fetched or shown, though both analytics
        // calls have already run.
        activity?.let { activity ->
            doAsync {
                val app = BuildInfo.getDalratroApplication(activity)
                // Runs off the main thread. A missing application, API manager or result all lead
                // to the error toast below.
                val stationRequest = app?.clientAPIManager?.getStation(stationId)

                uiThread {
                    // Toasts and the maps launch are done after switching back to the UI thread.
                    if (stationRequest?.result == null) {
                        Toast.makeText(
                            activity, resources.getString(R.string.error_generic_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The message format takes the app name as its only argument.
                        val formatString = resources.getString(R.string.tripsummary_station)
                        val msg = String.format(
                            formatString,
                            resources.getString(R.string.dalratro_app_name)
                        )
                        Toast.makeText(
                            activity,
                            msg,
                            Toast.LENGTH_SHORT
                        ).show()
                        // Uses the fetched station's coordinates and name, not the bound
                        // LocationFilter.
                        ContextUtils.openMapsLocation(
                            activity,
                            stationRequest.result.loc.lat,
                            stationRequest.result.loc.lng,
                            stationRequest.result.name
                        )
                    }
                }
            }
        }

    }

    private fun toggleChecked() {
        this.setCheckbox(!this.isChecked())
    }

    private fun setCheckbox(isChecked: Boolean) {
        if (isChecked) {
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox).visibility =
                View.VISIBLE
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox_empty).visibility =
                View.GONE
        } else {
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox).visibility =
                View.GONE
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox_empty).visibility =
                View.VISIBLE
        }

        // Until bind sets the flag, station and stationType may be unset, so returning here also
        // avoids reading them.
        if (!checked) return
        listener?.onStationChecked(stationId, isChecked, this.stationType)
    }

    fun setTrackingEnabled(enabled: Boolean) {
        this.trackingEnabled = enabled
    }

    fun setChecked(isChecked: Boolean) {
        this.setCheckbox(isChecked)
    }

    fun isChecked(): Boolean {
        return findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox).visibility == View.VISIBLE
    }

    fun bind(listener: StationListener, station: LocationFilter, stationType: String) {
        this.listener = listener
        this.station = station
        this.stationType = stationType

        findViewById<TextView>(R.id.tripresultsfilters_stations_item_directions_text).text = station.name
        // The directions area has its own click listener, so taps on it open the map instead of
        // toggling the checkbox.
        findViewById<ConstraintLayout>(R.id.tripresultsfilters_stations_directions).setOnClickListener {
            onDirectionsClicked(this)
        }
        // The initial state is set before the flag, so it is not reported to the listener.
        this.setChecked(station.selected)
        this.checked = true
    }

    fun setItemVisible(isVisible: Boolean) {
        if (isVisible) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }
}
