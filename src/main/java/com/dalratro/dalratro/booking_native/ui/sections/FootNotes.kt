/*
 * Renders the field whose id is footNotes into this layout. populate clears the layout, stores the
 * ids, and selects that field from the top-level fields. renderFields then walks it depth-first,
 * adding a heading for each node with children and a field view for each leaf. single throws if no
 * top-level field, or more than one, has that id. A null result or a null field list renders
 * nothing.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.trips.FieldViewFactory
import app.util2.TextFormatter
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel

class FootNotes @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attrs, defStyle) {
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    /**
     * Headings and leaf views are added directly to this layout, in tree order.
     */
    private fun renderFields(fieldParent: FieldModel, indent: Int) {
        if (fieldParent.fields != null && fieldParent.fields.isNotEmpty()) {

            val view: View? = FieldViewFactory.createHeading(context, fieldParent, indent)
            view?.also {
                addView(it)
            }

            fieldParent.fields.forEach {
                renderFields(it, indent+1)
            }
        } else {
            // render fields

            if (fieldParent.id == "termsAndConditions") {
                // The terms label is cleaned in place on the model itself. Any later read of the
                // same model sees the cleaned text.
                fieldParent.label = TextFormatter.formatDetailLabels(fieldParent.label)
                fieldParent.label = TextFormatter.stripDivTags(fieldParent.label)
                fieldParent.label = TextFormatter.stripStrongTags(fieldParent.label)
            }

            val view: View? = FieldViewFactory.createFieldView(context, fieldParent, itineraryId, bookingSessionId)
            view?.also {
                addView(it)
            }
        }
    }

    fun populate(tripGeneration: GenerationResultModel?, itineraryId: String, bookingSessionId: String) {
        removeAllViews()
        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId

        val footNotes = tripGeneration?.fields?.single {
            it.id == "footNotes"
        }

        footNotes?.also {
            // The root starts at indent 0, so its direct child sections get headings at indent 1.
            renderFields(it,0)
        }
    }

}
