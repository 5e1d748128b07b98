/*
 * Watches a multiple-choice error label and calls showError on its WRadioGroup after any change
 * that leaves the label with text; a change that empties it does nothing.
 */
package app.trips

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.TextView

import com.dalratro.dalratro.booking_native.widget.WRadioGroup

/**
 * Text watcher that notifies the radio group when the error label shows text.
 */
class RadioGroupResetWatcher(
        private val errorView: TextView,
        private val group: WRadioGroup

) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        if (!TextUtils.isEmpty(errorView.text)) {
            group.showError()
        }
    }
}
