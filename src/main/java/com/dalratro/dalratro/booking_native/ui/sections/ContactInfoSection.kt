package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.trips.FieldViewFactory
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel

/**
 * Lays out the fields for the contact info section of the general form in the checkout.
 * Note this object gets an existing reference to the parent linear layout of the general form object
 * so that the contact info section can alter edit text focus
 *
 */
class ContactInfoSection @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attrs, defStyle) {
    private val tag = ContactInfoSection::class.java.simpleName
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    /**
     * Renders the generation result field model field types. Headings and fields are appended to the contact info
     * container view, and each field is bound to the general form linear layout parent so that the general form
     * can access contact info edit text fields.
     *
     * @param generalFormView {@see GeneralForm} view that relates to this particular general form model.
     * @param contactInfoContainerView the container view which houses the fields for the contact info section.
     * @param fieldParent {@see FieldModel} This field parent is the first field model object that is retrieved
     * from the search results nested field models. Or in other words this is the first object where fields should
     * be enumerated.
     * @param generalForm {@see FieldModel} This is the parent field model of type general form which is used for
     * answer the general form so that the contact info section has access to the fields of the general form.
     * @param indent indicates how deep the heading should be present. For example a section inside of a section
     * should appear one more indent.
     */
    private fun renderFields(generalFormView: LinearLayout, contactInfoContainerView: LinearLayout, fieldParent: FieldModel, generalForm: FieldModel, indent: Int) {
        // A node with null or empty children is treated as a leaf field. Otherwise it gets a
        // heading, and its children go one indent deeper.
        if (fieldParent.fields != null && fieldParent.fields.isNotEmpty()) {
            "section: ${fieldParent.label}"
            val headingView: View? = FieldViewFactory.createHeading(context, fieldParent, indent)
            headingView?.also {
                contactInfoContainerView.addView(it)
            }

            fieldParent.fields.forEach { innerFieldChild ->
                renderFields(generalFormView, contactInfoContainerView, innerFieldChild, generalForm, indent+1)
            }
        } else {
            "field: [${fieldParent.label}] with id: [${fieldParent.id}]"
            val fieldView: View? = FieldViewFactory.createFieldView(context, fieldParent, itineraryId, bookingSessionId)
            fieldView?.also {
                // Each leaf is added to this container and then bound to generalFormView, so the
                // general form sees every contact info field that produced a view.
                contactInfoContainerView.addView(it)

                // binding the focus of the contact info text fields with the general form.
                FieldViewFactory.bindTextFocus(context, generalFormView, fieldParent, generalForm, it, itineraryId, bookingSessionId)
            }
        }
    }

    /**
     *
     * @param generalFormView The layout of the parent general form object, used for post processing
     * inorder to update the general form data as a whole.
     * @param tripGeneration the root option generation model.
     * @param itineraryId the itinerary id passed on to the rendered fields
     * @param bookingSessionId the booking session id passed on to the rendered fields
     */
    fun populate(generalFormView: LinearLayout, tripGeneration: GenerationResultModel?, itineraryId: String, bookingSessionId: String) {
        // Clears earlier fields so repeated populate calls don't stack duplicates. The ids must be
        // set before renderFields reads them.
        removeAllViews()
        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId

        // This single sits outside the try. A field list without exactly one generalForm throws
        // NoSuchElementException or IllegalArgumentException to the caller. A null tripGeneration
        // or field list renders nothing.
        val generalForm= tripGeneration?.fields?.single {
            it.id == "generalForm"
        }

        generalForm?.also {

            // Dynamically render the contact info section model fields.
            try {
                // Only a missing contactInfoSection is caught, and it leaves the section empty. A
                // duplicate id throws IllegalArgumentException, which is not caught.
                val contactInfoSectionModel: FieldModel? = it.fields?.single {
                    it.id == "contactInfoSection"
                }
                contactInfoSectionModel?.also {
                    // Fields go into this view at indent 0, with generalForm passed along for the
                    // focus binding.
                    renderFields(generalFormView, this@ContactInfoSection, it, generalForm,0)
                }

            } catch (e: NoSuchElementException) {
                "Could not find the contact info section: ${e.message}"
            }
        }
    }

}
