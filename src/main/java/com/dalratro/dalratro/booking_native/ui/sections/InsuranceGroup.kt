/*
 * Renders the insuranceGroup field tree into this layout, or hides the view when that group is
 * absent. Unlike the other sections, nodes with children add no heading; the walk only descends,
 * adding 1 to indent per level. Before each leaf gets its field view, its labels are cleaned
 * according to its id. The travelInsuranceHeader leaf becomes a heading at its parent's indent
 * instead of a field view.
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

class InsuranceGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attrs, defStyle) {
    private val tag = InsuranceGroup::class.java.simpleName
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    private fun renderFields(fieldParent: FieldModel, indent: Int) {
        if (fieldParent.fields != null && fieldParent.fields.isNotEmpty()) {
            "section id: ${fieldParent.id}"
            // No heading is added for sections; only their leaves produce views.
            fieldParent.fields.forEach {
                renderFields(it, indent+1)
            }
        } else {
            "field id: ${fieldParent.id}"
            // render fields

            if (fieldParent.id == "travelInsuranceHeader") {
                fieldParent.label = TextFormatter.stripDivTags(fieldParent.label)
                // Leaves directly under the root arrive at indent 1, so indent - 1 places this
                // heading at 0, the root's level.
                val insuranceHeader: View? = FieldViewFactory.createHeading(context, fieldParent, indent-1)
                insuranceHeader?.also {
                    addView(it)
                }
                // Returning here gives the header a heading only, with no field view.
                return
            }

            if (fieldParent.id == "travelInsuranceIntro") {
                fieldParent.label = TextFormatter.stripDivTags(fieldParent.label)
            }

            if (fieldParent.id == "travelInsuranceSelection") {
                if (fieldParent.type == "multiplechoice") {
                    // A multiplechoice selection must have non-null values, or the !! throws. Each
                    // choice label is stripped of div and bold tags in place.
                    fieldParent.values!!.forEach {
                        it.label = TextFormatter.stripDivTags(it.label)
                        it.label = TextFormatter.stripBoldTags(it.label)

                        // postButtonText is cleaned only when present and non-empty; a null or
                        // empty value is left as is.
                        if (!it.postButtonText.isNullOrEmpty()) {
                            it.postButtonText = TextFormatter.stripNewlines(it.postButtonText!!)
                            it.postButtonText = TextFormatter.stripDivTags(it.postButtonText!!)
                            it.postButtonText = TextFormatter.stripBoldTags(it.postButtonText!!)

                        }
                    }
                }
            }

            // The disclaimer label loses img, div, span and paragraph tags in place before its
            // field view is built.
            if (fieldParent.id == "travelInsuranceDisclaimer") {
                fieldParent.label = TextFormatter.stripImgTags(fieldParent.label)
                fieldParent.label = TextFormatter.stripDivTags(fieldParent.label)
                fieldParent.label = TextFormatter.stripSpanTags(fieldParent.label)
                fieldParent.label = TextFormatter.stripParagraphTags(fieldParent.label)
            }

            val fieldView: View? = FieldViewFactory.createFieldView(context, fieldParent, itineraryId, bookingSessionId)
            fieldView?.also {
                addView(it)
            }
        }
    }

    fun populate(tripGeneration: GenerationResultModel?, itineraryId: String, bookingSessionId: String) {
        removeAllViews()
        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId

        // firstOrNull takes the first field with this id and gives null instead of throwing when
        // none matches.
        val insuranceFields = tripGeneration?.fields?.firstOrNull() {
            it.id == "insuranceGroup"
        }

        insuranceFields?.also {
            renderFields(it, 0)
        }

        if (insuranceFields == null) {
            // With no insurance group, the whole section is hidden rather than left empty.
            visibility = View.GONE
        }
    }

}
