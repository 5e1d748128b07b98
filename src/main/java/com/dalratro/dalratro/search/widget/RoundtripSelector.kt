/*
 * Shows a two-button toggle between one-way and roundtrip trips and reports the choice. Taps on
 * either child button, wired in onFinishInflate, set the shared roundtrip flag and call
 * updateButtons. That method restyles both buttons and then notifies the listener. setSelectorMode
 * and setup go through the same path, while setRoundtrip only stores the flag.
 */
package com.dalratro.dalratro.search.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dalratro.dalratro.R
import app.epoxy.models.ViewIds

class RoundtripSelector : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Holds only views that were found; ids that resolve to null are never stored.
     */
    private val viewCache = HashMap<Int, View?>()
    var listener: RoundtripSelectorListener? = null

    private var roundtrip = false

    /**
     * Reports the stored flag, which after setRoundtrip may differ from what the buttons show.
     */
    val selectorState: Boolean
        get() {
            return roundtrip
        }

    interface RoundtripSelectorListener {
        fun onSelectionChanged(isRoundtrip: Boolean)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Both ids must exist in the inflated children, or the !! throws a NullPointerException.
        findCachedViewById(ViewIds.oneWayButton)!!.setOnClickListener { onOneWayClicked(it) }
        findCachedViewById(ViewIds.roundtripButton)!!.setOnClickListener { onRoundtripClicked(it) }
    }

    /**
     * Changes the flag without restyling or notifying, so the buttons keep their old look until
     * setSelectorMode, setup or a tap runs updateButtons.
     */
    fun setRoundtrip(isRoundtrip: Boolean) {
        roundtrip = isRoundtrip
    }

    fun setSelectorMode(isRoundTrip: Boolean) {
        roundtrip = isRoundTrip
        updateButtons()
    }

    fun setup(l: RoundtripSelectorListener) {
        listener = l
        // The new listener is called at once with the current flag, for example false when nothing
        // was set.
        updateButtons()
    }

    // Looks up a child view by id, caching the result
    fun findCachedViewById(id: Int): View? {
        var view: View? = viewCache[id]
        // A missing id is searched again on every call because null is not cached.
        if (view == null) {
            view = findViewById(id)
            if (view != null) viewCache[id] = view
        }
        return view
    }

    // Private Methods

    private fun updateButtons() {
        // Both buttons must be TextViews for the casts below; the selected side gets the solid
        // drawable and w_wanderblu text, the other the outline drawable and white text.
        if (!roundtrip) {
            findCachedViewById(ViewIds.oneWayButton)!!.setBackgroundResource(R.drawable.search_roundtrip_left_solid)
            findCachedViewById(ViewIds.roundtripButton)!!.setBackgroundResource(R.drawable.search_roundtrip_right_outline)
            (findCachedViewById(ViewIds.oneWayButton) as TextView).setTextColor(ContextCompat.getColor(context, R.color.w_wanderblu))
            (findCachedViewById(ViewIds.roundtripButton) as TextView).setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            findCachedViewById(ViewIds.oneWayButton)!!.setBackgroundResource(R.drawable.search_roundtrip_left_outline)
            findCachedViewById(ViewIds.roundtripButton)!!.setBackgroundResource(R.drawable.search_roundtrip_right_solid)
            (findCachedViewById(ViewIds.oneWayButton) as TextView).setTextColor(ContextCompat.getColor(context, R.color.white))
            (findCachedViewById(ViewIds.roundtripButton) as TextView).setTextColor(ContextCompat.getColor(context, R.color.w_wanderblu))
        }
        // Fires on every update even when the value is unchanged, so tapping one-way twice reports
        // false twice.
        listener?.onSelectionChanged(roundtrip)
    }

    // Event Listener

    private fun onOneWayClicked(v: View) {
        roundtrip = false
        updateButtons()
    }

    private fun onRoundtripClicked(v: View) {
        roundtrip = true
        updateButtons()
    }

}
