/*
 * A card-style radio option whose border drawable follows three states: no border, error and
 * checked. When checked, it reports itself to the enclosing WRadioGroup, which unchecks the other
 * cards and clears their error through setError. updateBackground is the single place that picks
 * the drawable, and every state change calls it.
 */
package com.dalratro.dalratro.booking_native.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.dalratro.dalratro.R

/**
 * One option of a multiple-choice booking field: a radio button with an optional line of subtext
 * under it, drawn as a card with a border (unless setHasBorder(false)) that is highlighted while
 * the option is checked or its group shows an error.
 */
class WRadioButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    lateinit var radioButton: RadioButton
        private set
    lateinit var subtextView: TextView
        private set

    /** True once subtext was set; the subtext line is shown only then. */
    var hasSubtext = false

    private var hasBorder = true
    private var hasError = false

    /**
     * Child views exist only after inflation, so they are looked up here rather than in the
     * constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        radioButton = findViewById(R.id.wradio_button)
        subtextView = findViewById(R.id.wradio_subtext)
        subtextView.visibility = if (hasSubtext) VISIBLE else GONE
        updateBackground()
    }

    fun setHasBorder(hasBorder: Boolean) {
        this.hasBorder = hasBorder
        updateBackground()
    }

    /**
     * Called when the inner radio button changes: the card shows its checked state, and a newly
     * checked option unchecks the other options of its group.
     */
    fun onRadioCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // Choosing an option clears its own error, so a card marked by showError loses the
            // error once the user picks it.
            hasError = false
            (parent as? WRadioGroup)?.onOptionChecked(this)
        }
        updateBackground()
    }

    fun isChecked(): Boolean = radioButton.isChecked

    internal fun setError(error: Boolean) {
        hasError = error
        updateBackground()
    }

    private fun updateBackground() {
        val background = when {
            // Order matters: having no border wins over an error, and an error shows even on a
            // checked card. Resource 0 clears the background. The isInitialized test covers calls
            // made before onFinishInflate has set radioButton.
            !hasBorder -> 0
            hasError -> R.drawable.booking_radio_border_error
            ::radioButton.isInitialized && radioButton.isChecked -> R.drawable.booking_radio_border_checked
            else -> R.drawable.booking_radio_border
        }
        setBackgroundResource(background)
    }
}
