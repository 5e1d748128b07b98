/*
 * Builds the passenger part of a booking form from a tree of FieldModel nodes. populate clears
 * this layout, stores the itinerary and session ids, finds the "generalForm" node and its
 * "passengersSection" child, and hands that child to renderField, which walks the tree depth
 * first. Leaf nodes become views from FieldViewFactory, bound against the root form view. Section
 * nodes get a heading and recurse, except that a special-needs node becomes a DisabilityView and a
 * node with compact date children is laid out as one date row. populate must run before any
 * rendering, because the lateinit ids are read throughout.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.trips.FieldViewFactory
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.view.DisabilityView
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel

class PassengerSection @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): LinearLayout(context, attrs, defStyleAttr) {

    private val TAG = PassengerSection::class.java.simpleName

    val viewCache : MutableMap<Int, View> = mutableMapOf()

    /**
     * Assigned only in populate; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    // Leaf fields are added to parent and bound against the root form view;
    // sections add a heading and recurse into their children
    private fun renderField(root: LinearLayout, parent: LinearLayout, field: FieldModel, generalForm: FieldModel, depth: Int) {
        val fields = field.fields
        // A null or empty child list marks a leaf field.
        if (fields.isNullOrEmpty()){
            "field: ${field.label}"
            val fieldView = FieldViewFactory.createFieldView(context, field, itineraryId = itineraryId, bookingSessionId = bookingSessionId)
            // When the factory returns null, the field is skipped and is neither added nor bound.
            if (fieldView != null){
                parent.addView(fieldView)
                FieldViewFactory.bindTextFocus(context, root, field, generalForm, fieldView, itineraryId, bookingSessionId)
            }
        } else {
            // The id is matched as a substring. The whole node goes to the DisabilityView, and its
            // children are not rendered by renderField.
            if (field.id.contains("SpecialNeedsSection")) {
                // This is the special needs section

                addDisabilitySection(context, field)
            } else {
                "section: ${field.label}"
                val section = FieldViewFactory.createHeading(context, field, depth)
                if (section != null) {
                    parent.addView(section)
                }

                // Compact month/day/year date row
                if (hasCompactDateParts(field)) {
                    addCompactDateGroup(root, parent, field, generalForm, depth)
                } else {
                    // depth grows by one per nesting level and reaches createHeading for nested
                    // sections.
                    for (child in fields) {
                        renderField(root, parent, child, generalForm, depth + 1)
                    }
                }
            }
        }
    }

    private fun addDisabilitySection(context: Context, field: FieldModel){
        val disabilityView = inflate(
            context,
            R.layout.design_layout_disability_view,
            null
        ) as DisabilityView

        disabilityView.bind(field, itineraryId, bookingSessionId)
        // The view is appended to this section itself, not to the parent passed into renderField.
        addView(disabilityView)
    }

    /**
     * True when at least one direct child has a compact-month, compact-day or compact-year style.
     * Children with null styles count as false, so a node whose children all have null styles
     * renders normally.
     */
    private fun hasCompactDateParts(field: FieldModel): Boolean {
        val fields = field.fields ?: return false
        return fields.any { child ->
            val styles = child.styles ?: return@any false
            styles.contains("compact-month") ||
            styles.contains("compact-day") ||
            styles.contains("compact-year")
        }
    }

    private fun addCompactDateGroup(
        root: LinearLayout,
        parent: LinearLayout,
        field: FieldModel,
        generalForm: FieldModel,
        depth: Int
    ) {
        // The row is inflated without a parent and filled before it is attached to parent at the
        // end.
        val dateRow = inflate(context, R.layout.field_compact_date, null) as LinearLayout
        val monthGroup = dateRow.findViewById<LinearLayout>(R.id.date_month_group)

        // Render all children — the compact-month field goes into the month group,
        // the others go directly into the date row
        for (child in field.fields ?: emptyList()) {
            val styles = child.styles
            // Only the compact-month child goes into the month group; day, year and any other
            // child are added to the row itself.
            if (styles != null && styles.contains("compact-month")) {
                renderField(root, monthGroup, child, generalForm, depth + 1)
            } else {
                renderField(root, dateRow, child, generalForm, depth + 1)
            }
        }

        parent.addView(dateRow)
        dateRow.invalidate()
    }

    fun populate(generalFormView: LinearLayout, generationResult: GenerationResultModel?, itineraryId: String, bookingSessionId: String){
        // Clears views from an earlier populate so that repeated calls do not stack sections.
        removeAllViews()
        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId
        // single throws when the list has no match or more than one. Only a null result or null
        // fields list leads to the early return, which leaves the section empty.
        val generalForm =
            generationResult?.fields?.single { it.id == "generalForm" } ?: return
        // The null check covers only a null fields list; a non-null list with no passengersSection
        // makes single throw.
        val passengerSection = generalForm.fields?.single { it.id == "passengersSection" }
        if (passengerSection != null) {
            renderField(generalFormView, this, passengerSection, generalForm, depth = 0)
        }
    }

}
