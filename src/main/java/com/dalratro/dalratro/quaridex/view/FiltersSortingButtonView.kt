/*
 * A tappable sort button that shows a title and a subtitle and swaps its background and text
 * colors between an on and an off look. bind stores the listener, the option and the upper-cased
 * title, then resets the button to off. setActive and setSubTitle change the stored state and
 * redraw through refresh, which finds the two text views through a per-instance view cache. A
 * click acts only while the button is off: it turns it on, redraws it and reports the option to
 * the listener. Turning a button off again is left to outside setActive(false) calls.
 */
package com.dalratro.dalratro.quaridex.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dalratro.dalratro.R
import app.epoxy.models.ViewIds

/**
 * Used to display the individual sort buttons
 * and handle their highlight and marking active.
 * Notifies the listener with its button id when clicked.
 */

class FiltersSortingButtonView(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : ConstraintLayout(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var listener: OnSortButtonListener? = null
    /**
     * Stays NotSet until bind runs, so a click before binding would report NotSet.
     */
    private var buttonId = FiltersSortingScrollView.SortOption.NotSet
    private var title = ""
    private var subTitle = ""
    private var active = false

    /**
     * Child views keyed by id, filled on demand by findCachedView, so repeated refreshes avoid
     * findViewById.
     */
    private val views = HashMap<Int, View>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        setOnClickListener {
            // an already active button ignores further clicks
            if (!active) {
                // active is false inside this branch, so this always sets it to true and the
                // listener always gets isSet = true.
                this.active = !active
                this.refresh()
                listener?.onSelectionChanged(this.buttonId, active)
            }
        }
    }

    fun bind(listener: OnSortButtonListener, buttonId: FiltersSortingScrollView.SortOption, title: String, subTitle: String) {
        this.listener = listener
        this.buttonId = buttonId
        // Upper-cased once here, so each refresh shows the stored text as is.
        this.title = title.toUpperCase()
        this.subTitle = subTitle
        // Binding always leaves the button off, even if it was on before.
        this.reset()
    }

    fun getButtonId(): FiltersSortingScrollView.SortOption  = this.buttonId

    fun setActive(state: Boolean) {
        this.active = state // change flag
        this.refresh() // re-render the view
    }

    fun setSubTitle(text: String) {
        this.subTitle = text
        this.refresh()
    }

    private fun reset() {
        this.active = false
        this.refresh()
    }

    /**
     * Both text views must exist in the inflated layout, because a null lookup fails the TextView
     * cast; the texts and the color scheme are reapplied on every call.
     */
    private fun refresh() {
        // update content and style
        (this.findCachedView(ViewIds.filters_sorting_button_title) as TextView).setText(this.title)
        (this.findCachedView(ViewIds.filters_sorting_button_subtitle) as TextView).setText(this.subTitle)
        when (this.active) {
            true -> {
                setBackground(AppCompatResources.getDrawable(context, R.drawable.filters_sorting_button_on))
                (this.findCachedView(ViewIds.filters_sorting_button_title) as TextView)
                    .setTextColor(ContextCompat.getColor(context, R.color.white))
                (this.findCachedView(ViewIds.filters_sorting_button_subtitle) as TextView)
                    .setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            else -> {
                setBackground(AppCompatResources.getDrawable(context, R.drawable.filters_sorting_button_off))
                (this.findCachedView(ViewIds.filters_sorting_button_title) as TextView)
                    .setTextColor(ContextCompat.getColor(context, R.color.w_space_gray))
                (this.findCachedView(ViewIds.filters_sorting_button_subtitle) as TextView)
                    .setTextColor(ContextCompat.getColor(context, R.color.w_space_gray))
            }
        }
    }

    /**
     * isSet reports the button's new state, which is true when the call comes from a click.
     */
    interface OnSortButtonListener {
        fun onSelectionChanged(option: FiltersSortingScrollView.SortOption, isSet: Boolean)
    }

    /**
     * The early return inside getOrPut leaves findCachedView without storing anything, so a
     * missing id is looked up again next time while found views are cached.
     */
    fun findCachedView(id: Int): View? {
        return views.getOrPut(id) { findViewById(id) ?: return null }
    }

}
