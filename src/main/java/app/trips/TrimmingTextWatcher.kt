/*
 * Runs after every edit of a text input: the text, trimmed of characters with code at most a
 * space, becomes the model value and is saved through PassengerInfoStore, while the editable
 * itself is left as typed.
 */
package app.trips

import android.content.Context
import android.text.Editable
import android.text.TextWatcher

import com.dalratro.dalratro.model.booking.FieldModel

/**
 * Text watcher that updates model value to trimmed field value.
 *
 * Only trims leading/trailing whitespace.
 */
class TrimmingTextWatcher(
        private val model: FieldModel,
        private val context: Context
) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        val inputText = editable.toString()
        val length = inputText.length
        var i = 0
        var j = length - 1
        var leading = 0
        // i skips leading chars, then j steps back over trailing ones; "\tBo  " ends at i=1, j=2,
        // giving "Bo", and empty or all-blank text gives an empty value.
        while (i <= j) {
            val currentChar = inputText[if (leading == 0) i else j] <= ' '
            if (leading == 0) {
                if (!currentChar) {
                    leading = 1
                } else {
                    i++
                }
            } else {
                if (!currentChar) {
                    break
                }
                j--
            }
        }
        val fieldValue = inputText.subSequence(i, j + 1).toString()
        model.value = fieldValue
        PassengerInfoStore.setFieldValue(context, model, fieldValue)
    }
}
