/*
 * Keeps a booking text field's model in step with its input on each focus change: the text is
 * trimmed into the FieldModel, saved to PassengerInfoStore on blur, and on later blurs checked
 * against required, email and confirmation rules, with errors shown on the TextInputLayout. It
 * also fills empty root firstName and lastName inputs from the primary passenger names, reports
 * focus or blur to BookingEventTracker, and on blur calls FieldViewFactory.sendContactDetails.
 */
package app.trips

import android.content.Context
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.FieldModel

import app.cache.BookingEventTracker
import app.util2.TextFormatter

/**
 * Field focus listener for updating validation model state and tracking booking input.
 */
class FieldFocusListener(
        private val inputField: TextInputEditText?,
        private val field: FieldModel,
        private val context: Context,
        private val layout: TextInputLayout?,
        private val rootField: FieldModel,
        private val parent: ViewGroup,
        private val itineraryId: String,
        private val bookingSessionId: String
) : OnFocusChangeListener {
    /**
     * True until the first call finishes; while true, validation is skipped and the tracker
     * reports an initial focus.
     */
    private var initialFocus = true

    override fun onFocusChange(paramView: View, hasFocus: Boolean) {
        // Update field
        val inputText = inputField?.text.toString()
        val length = inputText.length
        var i = 0
        var j = length - 1
        var leading = 0
        // Trims chars with code at most a space from both ends: i skips leading ones, then j steps
        // back over trailing ones. For "  Ann " this ends at i=2, j=4; all-blank text ends with i
        // past j, giving an empty value.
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
        field.value = fieldValue

        // Store the value
        if (!hasFocus) {
            // Only store on focus exit
            PassengerInfoStore.setFieldValue(context, field, fieldValue)
        }

        val textEntered = fieldValue.isNotEmpty()
        // Validate required fields when focus leaves, except on the first focus event
        if (!initialFocus && !hasFocus) {
            // Optional fields and fields without validation config are never marked here, so any
            // error they already show stays as is.
            if (field.validation != null) {
                if (field.validation.isRequired) {
                    if (field.type == "email") {
                        if (!TextFormatter.isValidEmail(fieldValue)) {
                            layout?.error = context.getString(R.string.nativebooking_invalid_email_input)
                        } else {
                            layout?.isErrorEnabled = false
                        }
                        // For a confirmEmail field this second check runs after the format check
                        // and its outcome replaces it: the error is cleared only when the value is
                        // non-empty and equals the model value of the field with id "email".
                        if (field.id.contains("confirmEmail")) {
                            val email = rootField.getFieldModelById("email")
                            if (email != null) {
                                if (fieldValue != email.value || fieldValue.isEmpty()) {
                                    layout?.error = context.getString(R.string.nativebooking_invalid_email_confirmation)
                                } else {
                                    layout?.isErrorEnabled = false
                                }
                            }
                        }
                    } else {
                        if (fieldValue.isEmpty()) {
                            layout?.error = context.getString(R.string.nativebooking_invalid_required_input)
                        } else {
                            layout?.isErrorEnabled = false
                        }
                    }
                }
            }
        }
        // Setting layout.error to a message enables error display, so this reflects the checks
        // above or an earlier error; a null layout counts as valid.
        val allValid = !(layout?.isErrorEnabled ?: false)

        // The name is copied only into a still-empty root firstName field, whose input is found by
        // the model-id tag createTextInputLayout sets; setText there runs its TrimmingTextWatcher,
        // updating that field's model and stored value.
        if (field.id.contains("primaryPassengerSection.primaryPassengerFirstName")) {
            val rootFirstName = rootField.getFieldModelById("firstName")
            if (rootFirstName != null && (rootFirstName.value == null || (rootFirstName.value as String).isEmpty())) {
                val rootFirstNameInput = parent.findViewWithTag<TextInputLayout>(rootFirstName.id)
                if (rootFirstNameInput != null && field.value != null) {
                    val rootFirstNameEditText = rootFirstNameInput.editText
                    rootFirstNameEditText?.setText(field.value as String)
                    rootFirstNameInput.isErrorEnabled = false
                }
            }
        }
        if (field.id.contains("primaryPassengerSection.primaryPassengerLastName")) {
            val rootLastName = rootField.getFieldModelById("lastName")
            if (rootLastName != null && (rootLastName.value == null || (rootLastName.value as String).isEmpty())) {
                val rootLastNameInput = parent.findViewWithTag<TextInputLayout>(rootLastName.id)
                if (rootLastNameInput != null && field.value != null) {
                    val rootLastNameEditText = rootLastNameInput.editText
                    rootLastNameEditText?.setText(field.value as String)
                    rootLastNameInput.isErrorEnabled = false
                }
            }
        }

        if (hasFocus) {
            BookingEventTracker.trackBookingFieldValidity("focusInput", "Field", field.id,
                    field.type ?: "", textEntered, allValid, initialFocus,

                    itineraryId, bookingSessionId)
        } else {
            BookingEventTracker.trackBookingFieldValidity("blurInput", "Field", field.id,
                    field.type ?: "", textEntered, allValid, initialFocus,

                    itineraryId, bookingSessionId)
            // Only on blur, after the stored value was written above, since sendContactDetails
            // reads names and emails from PassengerInfoStore.
            FieldViewFactory.sendContactDetails(context, field)
        }
        // Cleared last so the validation and tracking above still see this call as the first.
        initialFocus = false
    }
}
