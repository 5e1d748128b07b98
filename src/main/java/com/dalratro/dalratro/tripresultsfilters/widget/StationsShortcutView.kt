/*
 * Draws the clickable header for the departure or arrival station section in either an expanded or
 * a collapsed form. setup stores the listener, the side and the mode, then shows the label and
 * summary with a side-specific label when expanded, or only the header with a stations title when
 * collapsed. A click on the whole view reports onShortcutClicked with the stored side and mode,
 * while a click on the title view reports onTitleClicked. Until setup has set a listener, both
 * clicks do nothing. Child lookups are memoized by id in viewCache.
 */
package com.dalratro.dalratro.tripresultsfilters.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R

/**
 * Shortcut view for depart/arrival stations.
 */
class StationsShortcutView: ConstraintLayout {

    // Notified when the view is clicked anywhere, or when the title is clicked on its own.
    var listener: ShortcutListener? = null

    /**
     * Which section this view stands for; it is passed back unchanged in every callback.
     */
    private var departure: Boolean = false
    /**
     * Reported as expandMode on a root click, so the listener learns which form was shown when the
     * click came.
     */
    private var expanded: Boolean = false

    interface ShortcutListener {
        fun onTitleClicked(departure: Boolean)
        fun onShortcutClicked(departure: Boolean, expandMode: Boolean)
    }

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)


    private fun handleRootClick(v: View) = notifyShortcutClicked()
    private fun handleTitleClick(v: View) = notifyTitleClicked()

    private fun notifyTitleClicked() { listener?.onTitleClicked(departure) }
    private fun notifyShortcutClicked() { listener?.onShortcutClicked(departure, expanded) }

    fun setup(listener: ShortcutListener, departure: Boolean, expanded: Boolean) {
        this.listener = listener
        this.departure = departure
        this.expanded = expanded

        if(expanded) {
            findCachedView<TextView>(ViewIds.stationsShortcutLabel).visibility = View.VISIBLE
            findCachedView<TextView>(ViewIds.stationsShortcutSummary).visibility = View.VISIBLE
            // INVISIBLE keeps the hidden header's space in the layout, so switching modes does not
            // move the other views.
            findCachedView<TextView>(ViewIds.stationsShortcutHeader).visibility = View.INVISIBLE

            if (departure) {
                findCachedView<TextView>(ViewIds.stationsShortcutLabel).text = context.getString(R.string.tripfilters_departure)
            } else {
                findCachedView<TextView>(ViewIds.stationsShortcutLabel).text = context.getString(R.string.tripfilters_arrival)
            }
        } else {
            findCachedView<TextView>(ViewIds.stationsShortcutLabel).visibility = View.INVISIBLE
            findCachedView<TextView>(ViewIds.stationsShortcutSummary).visibility = View.INVISIBLE
            findCachedView<TextView>(ViewIds.stationsShortcutHeader).visibility = View.VISIBLE

            if (departure) {
                findCachedView<TextView>(ViewIds.stationsShortcutHeader).text = context.getString(R.string.tripfilters_departure_stations_title)
            } else {
                findCachedView<TextView>(ViewIds.stationsShortcutHeader).text = context.getString(R.string.tripfilters_arrival_stations_title)
            }
        }
    }

    /**
     * Unlike setup, this uses GONE, so a hidden title gives up its space.
     */
    fun setTitleVisible(visible: Boolean) {
        if(visible) {
            findCachedView<TextView>(ViewIds.stationsShortcutTitle).visibility = View.VISIBLE
        } else {
            findCachedView<TextView>(ViewIds.stationsShortcutTitle).visibility = View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.setOnClickListener { handleRootClick(it) }
        // The title gets its own handler, so a click on it is reported as a title click.
        this.findCachedView<TextView>(ViewIds.stationsShortcutTitle).setOnClickListener { handleTitleClick(it) }
    }

    var viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks up a view by id, remembering views that were found
    fun <T : View?> findCachedView(id: Int): T {
        var view = viewCache[id]
        // A lookup that finds nothing is not stored, so the next call with that id searches the
        // view tree again.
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
