/*
 * Attached as a TextWatcher; only afterTextChanged does work, rewriting the Editable in place.
 */
package app.payment

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a card number field to digits only. The field takes phone-style input, so separators
 * typed or pasted ("4111 1111-1111 1111") are removed as they arrive; no separators are added,
 * because CardValidator reads the plain digits.
 */
class CardNumberFormatter(private val editText: EditText) : TextWatcher {
    private var isUpdating = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // s.replace below fires afterTextChanged again; this flag makes that nested call return at
        // once.
        if (isUpdating) return
        val digits = digitsOf(s)
        // Nothing to strip, e.g. "4111": text and cursor stay untouched.
        if (digits.length == s.length) return
        isUpdating = true
        s.replace(0, s.length, digits)
        // Cursor moves to the end: "41 11" becomes "4111" with the caret after the last digit.
        editText.setSelection(s.length)
        isUpdating = false
    }

    companion object {
        fun digitsOf(text: CharSequence): String = text.filter { it in '0'..'9' }.toString()
    }
}
