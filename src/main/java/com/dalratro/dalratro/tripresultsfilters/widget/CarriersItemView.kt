/*
 * Shows one carrier row with a name label and a two-image checkbox. The checked state lives only
 * in which image is visible, not in a field. Clicks toggle that state, and after bind has run
 * every state change is reported to the listener with the carrier id, including changes set from
 * code.
 */
package com.dalratro.dalratro.tripresultsfilters.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratro.dalratro.R
import app.filters.Carrier

class CarriersItemView : ConstraintLayout {
    val className: String = CarriersItemView::class.java.simpleName

    /**
     * Set only by bind, and reading it earlier throws. That is why setCheckbox checks the bound
     * flag before using it.
     */
    lateinit var carrierId: String
        private set

    // The listener is only notified once the item has been bound
    private var checked: Boolean = false
    var listener: CheckListener? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The whole row acts as the toggle, and it is wired here because the row's children exist
        // only once inflation finishes.
        this.setOnClickListener { this.onItemClicked(this) }
    }

    private fun onItemClicked(carriersItemView: CarriersItemView) {
        carriersItemView.toggleChecked()
    }

    private fun toggleChecked() {
        this.setCheckbox(!this.isChecked())
    }

    /**
     * Swaps the filled and empty images so exactly one is shown, and isChecked reads the filled
     * image back, so both must change together. Once bound, the listener is called even when the
     * new state equals the old one.
     */
    private fun setCheckbox(isChecked: Boolean) {
        if (isChecked) {
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox_empty).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox).visibility = View.GONE
            findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox_empty).visibility = View.VISIBLE
        }

        if (!checked) return
        listener?.onCarrierChecked(carrierId, isChecked)
    }

    fun setChecked(isChecked: Boolean) {
        this.setCheckbox(isChecked)
    }

    fun isChecked(): Boolean {
        return findViewById<ImageView>(R.id.tripresultsfilters_carriers_item_checkbox).visibility == View.VISIBLE
    }

    fun bind(listener: CheckListener, carrier: Carrier) {
        this.listener = listener
        this.carrierId = carrier.id
        this.setCarrierText(carrier)
        // Applied before the flag is set, so the carrier's initial state is not reported back as a
        // change.
        this.setChecked(carrier.selected)
        this.checked = true
    }

    fun setCarrierText(carrier: Carrier) {
        // For example, a carrier named Alpha with code AL shows as "Alpha ( AL )".
        val carrierText = String.format("%s ( %s )", carrier.name, carrier.code)
        findViewById<TextView>(R.id.tripresultsfilters_carriers_item_name).text = carrierText
    }

    interface CheckListener {
        fun onCarrierChecked(carrierId: String, isChecked: Boolean)
    }

    fun setItemVisible(isVisible: Boolean) {
        if (isVisible) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }
}
