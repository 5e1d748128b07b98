/*
 * Hosts a list of carrier rows plus one label that switches between select-all and deselect-all.
 * It relays each row change to an outer listener and can log analytics events for it. populate
 * binds one row per carrier with this view as the row listener, so row changes come back through
 * onCarrierChecked, which refreshes the label, forwards the change and tracks it. The label text
 * itself serves as the select-all state. Every other method walks the same child list by index and
 * casts each child to CarriersItemView, so the list must hold only such rows.
 */
package com.dalratro.dalratro.tripresultsfilters.widget

import app.analytics.AnalyticsManager
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.tripresultsfilters.model.CarrierFiltersModel as CarrierList

class CarriersSelectorView : ConstraintLayout, CarriersItemView.CheckListener {

    var listener: SelectorListener? = null
    /**
     * Off by default, so no analytics are sent until setTrackingEnabled(true) is called.
     */
    private var trackingEnabled = false
    private var returnTrip: Boolean = false

    /**
     * Sent as trip_type in every tracked event; returnTrip is set only by populate.
     */
    private val tripType get() = if (returnTrip) "return" else "depart"

    interface SelectorListener {
        fun onCarrierChecked(carrierId: String, isChecked: Boolean)
        fun getNumTrips(): Int
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<TextView>(R.id.tripresultsfilters_carriers_select_all_download).setOnClickListener {
            onSelectAllClicked(this)
        }

        // If the list has no rows yet and no listener is set, this only sets the label to the
        // deselect-all text.
        selectAllByDefault()
    }

    private fun deselectAll() {
        val selectAllText =
            context.getString(R.string.tripfilters_select_all)
        findViewById<TextView>(R.id.tripresultsfilters_carriers_select_all_download).text =
            selectAllText

        val listView = findViewById<LinearLayout>(R.id.carriers_list)
        // Each setChecked on a bound row calls back onCarrierChecked. One click here therefore
        // produces one forwarded change and one toggle event per row, then the single select-all
        // event below.
        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i) as CarriersItemView
            item.setChecked(false)
        }

        // The event needs the trip count from the listener, so without a listener no select-all
        // event is logged.
        listener?.let {
            trackSelectAll(false, it.getNumTrips())
        }
    }

    private fun selectAll() {
        val deselectAllText =
            context.getString(R.string.tripfilters_deselect_all)
        findViewById<TextView>(R.id.tripresultsfilters_carriers_select_all_download).text =
            deselectAllText

        val listView = findViewById<LinearLayout>(R.id.carriers_list)
        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i) as CarriersItemView
            item.setChecked(true)
        }

        listener?.let {
            trackSelectAll(true, it.getNumTrips())
        }
    }

    fun setTrackingEnabled(enabled: Boolean) {
        this.trackingEnabled = enabled
    }

    /**
     * The payload goes out as a JSON string, e.g. selected true, num_trips 12, trip_type depart;
     * key order comes from the HashMap and may vary.
     */
    private fun trackSelectAll(selected: Boolean, numTrips: Int) {
        if (!trackingEnabled) return

        val data = HashMap<String, Any>()
        data.put("selected", selected)
        data.put("num_trips", numTrips)
        data.put("trip_type", tripType)

        AnalyticsManager.trackStructuredEvent(
            "carrier_filter", "click",
            "select_carriers", Gson().toJson(data)
        )
    }

    private fun trackCarrierToggle(carrierId: String, selected: Boolean, numTrips: Int) {
        if (!trackingEnabled) return

        val data = HashMap<String, Any>()
        data.put("carrier_id", carrierId)
        data.put("selected", selected)
        data.put("num_trips", numTrips)
        data.put("trip_type", tripType)

        AnalyticsManager.trackStructuredEvent(
            "carrier_filter", "click",
            "enable_carrier", Gson().toJson(data)
        )
    }

    private fun onSelectAllClicked(carriersSelectorView: CarriersSelectorView) {
        val selectAllText =
            carriersSelectorView.context.getString(R.string.tripfilters_select_all)
        // If the label currently reads select-all, the click selects every row. Any other text,
        // including deselect-all, deselects them.
        val isDownloadSelectAll =
            carriersSelectorView.findViewById<TextView>(R.id.tripresultsfilters_carriers_select_all_download).text == selectAllText

        if (isDownloadSelectAll) {
            carriersSelectorView.selectAll()
        } else {
            carriersSelectorView.deselectAll()
        }
    }

    private fun updateSelectAllLabel() {
        // Index 0 counts checked rows and index 1 unchecked ones, hidden rows included.
        val count = IntArray(2)
        val listView = findViewById<LinearLayout>(R.id.carriers_list)
        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i)
            if ((item as CarriersItemView).isChecked()) {
                count[0] += 1
            } else {
                count[1] += 1
            }
        }

        // Only an all-unchecked or all-checked list changes the label. With a mix, e.g. 2 checked
        // and 1 unchecked, the label keeps its previous text.
        if (count[0] == 0) {
            findViewById<TextView>(R.id.tripresultsfilters_carriers_select_all_download).text =
                context.getString(R.string.tripfilters_select_all)
        } else if (count[1] == 0) {
            findViewById<TextView>(R.id.tripresultsfilters_carriers_select_all_download).text =
                context.getString(R.string.tripfilters_deselect_all)
        }
    }

    fun selectAllByDefault() {
        this.selectAll()
    }

    fun populate(listener: SelectorListener, carriers: CarrierList, returnTrip: Boolean) {
        this.listener = listener
        this.returnTrip = returnTrip

        val inflater = LayoutInflater.from(context)
        for (carrier in carriers.carriers) {
            // Inflated without a parent and then added to carriers_list. Each call appends rows
            // and leaves earlier ones in place.
            val itemView = inflater.inflate(
                R.layout.tripresultsfilters_carriers_item, null
            ) as CarriersItemView
            // bind sets the row's initial state before enabling callbacks, so populating does not
            // fire onCarrierChecked.
            itemView.bind(this, carrier)
            findViewById<LinearLayout>(R.id.carriers_list).addView(itemView)
        }
    }

    fun refreshNames(carriers: CarrierList) {
        val listView = findViewById<LinearLayout>(R.id.carriers_list)

        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i) as CarriersItemView
            // Rows whose id is absent from the new list keep their current text.
            carriers.findById(item.carrierId)?.let { item.setCarrierText(it) }
        }
    }

    fun refreshChecked(carriers: CarrierList) {
        val listView = findViewById<LinearLayout>(R.id.carriers_list)

        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i) as CarriersItemView
            // Because rows are bound, each setChecked here calls back onCarrierChecked, forwarding
            // and tracking the state even when it did not change.
            carriers.findById(item.carrierId)?.let { item.setChecked(it.selected) }
        }
    }

    fun setActiveCarriers(activeCarriersList: ArrayList<String>) {
        val listView = findViewById<LinearLayout>(R.id.carriers_list)
        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i) as CarriersItemView
            // Rows not in the list become GONE and drop out of the layout, but their checked state
            // is kept.
            if (activeCarriersList.contains(item.carrierId)) {
                item.setItemVisible(true)
            } else {
                item.setItemVisible(false)
            }
        }
    }

    override fun onCarrierChecked(carrierId: String, isChecked: Boolean) {
        updateSelectAllLabel()

        listener?.onCarrierChecked(carrierId, isChecked)

        // The trip count is fetched on every change only to fill the tracking event, and it is
        // still fetched when tracking is off.
        listener?.getNumTrips()?.let {
            trackCarrierToggle(carrierId, isChecked, it)
        }
    }

    fun getNumActiveFilters() : Int {
        val listView = findViewById<LinearLayout>(R.id.carriers_list)

        var count = 0
        for (i in 0..listView.childCount - 1) {
            val item = listView.getChildAt(i) as CarriersItemView
            // Counts visible rows that are unchecked. For example, 5 rows with one hidden and 2
            // visible unchecked give 2.
            if (item.visibility == View.VISIBLE && !item.isChecked()) {
                count += 1
            }
        }
        return count
    }
}
