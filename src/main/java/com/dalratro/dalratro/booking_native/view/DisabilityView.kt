/*
 * Builds a form section in which boolean checkboxes whose field id starts with "HasSpecialNeed"
 * show or hide the other fields of the same group. bind() must run first: it stores the tracking
 * ids and builds the checkboxes, error labels and dependent field views from the nested fields. It
 * then hides the dependents. Each later checkbox change writes the new value back into its
 * FieldModel, sends a tracking event and switches every dependent view to VISIBLE or GONE
 * together.
 */
package com.dalratro.dalratro.booking_native.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import app.cache.BookingEventTracker
import app.trips.FieldViewFactory
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.FieldModel

class DisabilityView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Holds only the views built by FieldViewFactory.createFieldView, so checkboxes and error
     * labels are never hidden by setChildrenVisible.
     */
    private val childViews = arrayListOf<View>()
    /**
     * Lateinit, set in bind; the checkbox listener reads it, and checkboxes only exist after bind
     * has assigned both ids.
     */
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    private fun createCheckBox(context: Context, model: FieldModel): View? {
        val checkBox = View.inflate(context, R.layout.field_boolean_input_disability, null) as CheckBox
        // Starts the model at false, which matches the unchecked state of a newly inflated
        // checkbox and the hidden dependents.
        model.value = false
        checkBox.text = model.label
        checkBox.tag = model.id
        checkBox.setOnCheckedChangeListener { compoundButton, b ->
            onBoxChecked(model, this, compoundButton, b)
        }
        return checkBox
    }

    private fun onBoxChecked(
        fieldModel: FieldModel,
        view: DisabilityView,
        compoundButton: CompoundButton,
        b: Boolean
    ) {
        fieldModel.value = b

        // Required fields report the real checked state, while non-required fields always report
        // true, whichever way the box was toggled.
        if (fieldModel.validation.isRequired) {
            BookingEventTracker.trackBookingField("clickSelect", "Field", fieldModel.id, fieldModel.type ?: "", b, view.itineraryId, view.bookingSessionId)
        } else {
            BookingEventTracker.trackBookingField("clickSelect", "Field", fieldModel.id, fieldModel.type ?: "", true, view.itineraryId, view.bookingSessionId)
        }

        // Toggles all dependents, not only those tied to this checkbox, so with two trigger
        // checkboxes the last one changed decides.
        view.setChildrenVisible(b)
    }

    private fun setChildrenVisible(visible: Boolean) {
        if (visible) {
            childViews.forEach { childView ->
                childView.visibility = View.VISIBLE
            }
        } else {
            childViews.forEach { childView ->
                childView.visibility = View.GONE
            }
        }

    }

    // get a handle for the children
    // and set the onclick response
    fun bind(
        fields: FieldModel,
        itineraryId: String,
        bookingSessionId: String) {

        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId

        // When the nested list is null, no views are added, and the final
        // setChildrenVisible(false) has nothing to hide.
        if (fields.fields != null) {
            fields.fields.forEach { field ->
                if (field.type == null) {
                    // fields without a type are skipped
                } else {
                    // Example: id "HasSpecialNeedWheelchair" with type "boolean" becomes a
                    // checkbox plus an error label, while id "HasSpecialNeedNote" with type
                    // "string" goes to the factory and becomes a dependent.
                    if (field.id.startsWith("HasSpecialNeed") &&
                        field.type == "boolean") {

                        val cb = createCheckBox(context, field)
                        if(cb != null)
                            addView(cb)

                        addView(FieldViewFactory.createErrorLabel(context, field))
                    } else {
                        val view =
                            FieldViewFactory.createFieldView(context, field, itineraryId, bookingSessionId)
                        if (view != null) {
                            addView(view)
                            // The view is recorded as a dependent for show/hide toggling.
                            childViews.add(view)
                        }
                    }
                }
            }
        }
        // Starts the dependents hidden to match the unchecked checkboxes.
        setChildrenVisible(false)
    }
}
