/*
 * Checking one card clears the checked and error state of its siblings, and showError marks them
 * all. The children are walked on each call, so cards added or removed later are covered.
 */
package com.dalratro.dalratro.booking_native.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioGroup

/**
 * The options (WRadioButton cards) of a multiple-choice booking field. A platform RadioGroup only
 * keeps direct RadioButton children exclusive, so this group does it for the radio buttons inside
 * its cards: checking one option unchecks the others.
 */
class WRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RadioGroup(context, attrs) {

    internal fun onOptionChecked(option: WRadioButton) {
        for (other in options()) {
            if (other !== option) {
                // Only buttons that are checked are set to false, which avoids extra
                // checked-change events on cards that are already off.
                if (other.radioButton.isChecked) other.radioButton.isChecked = false
                other.setError(false)
            }
        }
    }

    /** Marks every option as in error, until one is checked. */
    fun showError() {
        for (option in options()) {
            option.setError(true)
        }
    }

    /**
     * Children that are not WRadioButton, such as labels or dividers, are skipped by mapNotNull.
     */
    private fun options(): List<WRadioButton> =
        (0 until childCount).mapNotNull { getChildAt(it) as? WRadioButton }
}
