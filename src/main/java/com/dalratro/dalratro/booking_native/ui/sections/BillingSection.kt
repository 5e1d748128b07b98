/*
 * Builds the billing part of the booking form from a FieldModel tree and wires its country and
 * state dropdowns. bindForm is the entry point: it clears the layout, stores the itinerary and
 * session ids, finds the billing section under the general form and passes it to addFieldViews.
 * addFieldViews recurses through nested fields, adding headings, leaf field views and, for card
 * sections, a CreditCardInputView. After a section's children are added, linkCountryAndState looks
 * up its spinners by tag and installs the nested listeners, which write selections into the
 * FieldModel and PassengerInfoStore, report them to BookingEventTracker and post UpdateEvents on
 * the EventBus. The listeners read the ids stored by bindForm, so bindForm must run before any
 * selection arrives.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import adapters.StateAdapter
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.cache.BookingEventTracker
import app.cache.LocalityManager
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.view.CreditCardInputView
import com.dalratro.dalratro.model.PaymentProvider
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.GenerationResultModel
import com.dalratro.dalratro.model.booking.OptionsModel
import events.UpdateEvent
import org.greenrobot.eventbus.EventBus
import app.trips.FieldViewFactory
import app.trips.PassengerInfoStore

/**
 * The view is itself the form container: bindForm adds top-level views to it, and every tag lookup
 * searches its hierarchy.
 */
class BillingSection(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attrs, defStyle)
{
    /**
     * Two-argument constructor for layout inflation; Kotlin default arguments alone don't give
     * Java callers this signature, so it delegates with defStyle 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    //region *** Fields ***
    private val TAG = BillingSection::class.java.simpleName

    /**
     * Set by bindForm and read by field views, the card input and all three listeners for
     * tracking; reading it before the first bindForm throws UninitializedPropertyAccessException.
     */
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String
    //endregion

    //region *** Data binding ***
    private fun addFieldViews(
            formRootView: LinearLayout,
            container: LinearLayout,
            field: FieldModel,
            rootModel: FieldModel,
            level: Int,
            paymentProvider: PaymentProvider)
    {
        // A field with children is a section and is expanded; a field whose list is null or empty
        // is a leaf and gets one input view.
        val fields = field.fields
        if (fields != null && fields.isNotEmpty()) {
            // Card sections are not recursed: the CreditCardInputView binds their whole subtree,
            // and its heading and view go onto this layout rather than onto container.
            if (field.id == "creditCardSection" || field.id == "encryptedCardSection") {
                addCreditCardInput(context, field, level, paymentProvider)
            } else {
                "section: ${field.label}"
                // level is 0 for the billing section and rises by one per nesting step; it is only
                // passed on to createHeading.
                FieldViewFactory.createHeading(context, field, level)?.let {
                    container.addView(it)
                }
                fields.forEach { child ->
                    addFieldViews(formRootView, container, child, rootModel, level + 1, paymentProvider)
                }
                // Runs after the recursion so the child spinners are already in the hierarchy when
                // linkCountryAndState finds them by tag; run earlier, the lookups would return
                // nothing and no listeners would be set.
                linkCountryAndState(field)
            }
        } else {
            "field: [${field.label}] with id: [${field.id}]"
            FieldViewFactory.createFieldView(context, field, itineraryId, bookingSessionId)?.let { linearLayout ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and up the field and all its descendants are excluded from system
                    // autofill; older versions have no such flag.
                    linearLayout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                }
                container.addView(linearLayout)
                // Focus is bound only after the view is attached, and gets the general form root
                // and root model rather than this section.
                FieldViewFactory.bindTextFocus(context, formRootView, field, rootModel, linearLayout, itineraryId, bookingSessionId)
            }
        }
    }

    private fun addCreditCardInput(
        context: Context,
        field: FieldModel,
        level: Int,
        paymentProvider: PaymentProvider
    ) {
        FieldViewFactory.createHeading(context, field, level)?.let { addView(it) }
        (inflate(context, R.layout.design_layout_creditcardinput_view, null) as CreditCardInputView).let {
            // bindFields receives the card section model, both ids and the provider before the
            // view is attached.
            it.bindFields(field, itineraryId, bookingSessionId, paymentProvider)
            addView(it)
        }
    }

    /**
     * Scans only the direct children of section, so country or state fields nested one level
     * deeper are not linked here.
     */
    private fun linkCountryAndState(section: FieldModel) {
        var countryDropdownFieldId = ""
        var stateFieldId = ""
        section.fields?.forEach {
            // The state field is matched by type but the country by id; because of the else-if, a
            // child matching both counts only as the state, and with duplicates the last match
            // wins.
            if ("state" == it.type) {
                stateFieldId = it.id
            } else if ("country" == it.id) {
                countryDropdownFieldId = it.id
            }
        }

        // Without both ids there is nothing to link, so only the plain listener below can be set.
        val canLink = !(countryDropdownFieldId.isEmpty() or
                stateFieldId.isEmpty())

        // Spinners must carry their field id as tag and the state label the id plus "_label";
        // findViewWithTag searches this whole section, not only the current container.
        val countryDropdown = if (canLink) findViewWithTag<Spinner>(countryDropdownFieldId) else null
        val stateLabel = findViewWithTag<TextView>("${stateFieldId}_label")
        val stateDropdown = if (canLink) findViewWithTag<Spinner>(stateFieldId) else null

        // Linking needs both spinners, so if either lookup fails the code falls back to the plain
        // listener even when both ids were found.
        if (countryDropdown != null && stateDropdown != null) {
            countryDropdown.onItemSelectedListener = CountrySpinnerListener(
                    countryDropdown, section, countryDropdownFieldId!!,
                    this, stateDropdown, stateLabel, stateFieldId!!
            )
            // The state listener casts items to OptionsModel while the country listener casts to
            // String, so each spinner's adapter must hold that item type.
            stateDropdown.onItemSelectedListener = StateSpinnerListener(
                    stateDropdown, section, stateFieldId!!,
                    this, countryDropdownFieldId
            )
        } else {
            // Fallback: each direct child of type country gets a listener that only stores and
            // tracks the country, with no state handling.
            section.fields?.forEach { field ->
                if ("country" == field.type) {
                    findViewWithTag<Spinner>(field.id)?.let {
                        it.onItemSelectedListener = FieldSpinnerListener(it, section, field, this)
                    }
                }
            }
        }
    }

    fun bindForm(
            generalFormView: LinearLayout,
            generationResult: GenerationResultModel?,
            itineraryId: String,
            bookingSessionId: String,
            paymentProvider: PaymentProvider
    ) {
        // Clearing first makes repeated calls rebuild the form instead of appending a second copy.
        removeAllViews()
        this.itineraryId = itineraryId
        this.bookingSessionId = bookingSessionId

        // single requires exactly one generalForm field and exactly one billingSection inside it,
        // and throws if there are none or several; only a null result or null fields list skips
        // binding.
        generationResult?.fields?.single { it.id == "generalForm" }?.let { form ->
            form.fields?.single { it.id == "billingSection" }?.let { content ->
                addFieldViews(generalFormView, this, content, form, 0, paymentProvider)
            }
        }
    }
    //endregion

    //region *** Nested classes ***
    private class CountrySpinnerListener : AdapterView.OnItemSelectedListener {

        private val model: FieldModel
        private val spinner: Spinner
        private val countryId: String
        private val stateSpinner: Spinner
        private val stateId: String
        private val stateLabel: TextView
        private val section: BillingSection
        /**
         * True until the first callback of either kind, then false for good; every tracker call
         * receives it, so only the first selection, usually the one a Spinner reports on its
         * initial layout, carries true.
         */
        private var skipEvent: Boolean = true

        constructor(
                spinner: Spinner,
                model: FieldModel,
                countryId: String,
                section: BillingSection,
                stateSpinner: Spinner,
                stateLabel: TextView,
                stateId: String)
        {
            this.spinner = spinner
            this.model = model
            this.countryId = countryId
            this.stateSpinner = stateSpinner
            this.stateLabel = stateLabel
            this.stateId = stateId
            this.section = section
        }

        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // The country spinner holds display names; LocalityManager.getCountryId turns the
            // chosen name into the id that is stored.
            val item = spinner.getItemAtPosition(position) as String
            val field = model.getFieldModelById(countryId)
            if (!TextUtils.isEmpty(item) && field != null) {
                // The store gets "" when no id is known for the name, while field.value gets the
                // nullable id itself, so the two can differ for an unknown name.
                PassengerInfoStore.setFieldValue(section.context, field, LocalityManager.getCountryId(item) ?: "")
                field.value = LocalityManager.getCountryId(item)
            }

            // A name with a non-empty state list gets a fresh StateAdapter and a visible state
            // row; an empty name or one with no states hides the row and blanks the state value in
            // both model and store.
            if (!TextUtils.isEmpty(item) && LocalityManager.getStates(item).isNotEmpty()) {
                val fieldSpinnerAdapter = StateAdapter(section.context, LocalityManager.getStates(item))
                stateSpinner.adapter = fieldSpinnerAdapter
                stateLabel.visibility = View.VISIBLE
                stateSpinner.visibility = View.VISIBLE

                // Autoselect the field
                val stateField = model.getFieldModelById(stateId!!)!!
                val value = PassengerInfoStore.getFieldValue(section.context, stateField)
                value?.let { if (it.isNotEmpty()) {
                    FieldViewFactory.selectSpinnerOption(stateSpinner, it)
                }}
            } else {
                stateLabel.visibility = View.GONE
                stateSpinner.visibility = View.GONE
                model.getFieldModelById(stateId)?.let {
                    it.value = ""
                    PassengerInfoStore.setFieldValue(section.context, it, "")
                }
            }

            // Reports the country as selected with both flags true, once the model and store are
            // updated.
            field?.let { field ->
                val fieldType: String = field.type ?: ""
                BookingEventTracker.trackBookingFieldValidity("clickSelect",
                        "Field",
                        field.id,
                        fieldType,
                        true,
                        true,
                        skipEvent,
                        section.itineraryId,
                        section.bookingSessionId)
            }
            // Announce the country change when the selected country has no states
            if (LocalityManager.getStates(item).isEmpty() ) {
                // Posted only on the no-state branch; when states exist, only the state listener's
                // state_changed event, which carries both values, reports a change. A null field
                // sends the text "null" as value.
                EventBus.getDefault().post(UpdateEvent("country_changed", field?.id, field?.value.toString()))
            }
            // Cleared last so the tracker call above still saw the first-call flag.
            skipEvent = false
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            val field = model.getFieldModelById(countryId)
            field?.let {
                val fieldType: String = it.type ?: ""
                // Passes false for both flags that onItemSelected sets to true, and consumes the
                // first-call flag like a selection does.
                BookingEventTracker.trackBookingFieldValidity("clickSelect",
                        "Field",
                        it.id,
                        fieldType,
                        false,
                        false,
                        skipEvent,
                        section.itineraryId,
                        section.bookingSessionId)
            }
            skipEvent = false
        }
    }

    /**
     * Stores the chosen state option's id and announces it together with the current country
     * value.
     */
    private class StateSpinnerListener : AdapterView.OnItemSelectedListener {

        private val model: FieldModel
        private val spinner: Spinner
        private val fieldId: String
        private val section: BillingSection
        private val relatedFieldId: String
        var skipEvent: Boolean = true

        constructor(
                spinner: Spinner,
                model: FieldModel,
                stateId: String,
                section: BillingSection,
                countryId: String)
        {
            this.spinner = spinner
            this.model = model
            this.fieldId = stateId
            this.section = section
            this.relatedFieldId = countryId
        }

        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // Items here are OptionsModel rather than strings; the stored value is the option id.
            val option = spinner.getItemAtPosition(position) as OptionsModel

            val field = model.getFieldModelById(fieldId)
            field?.value = option.id
            // The state field must be present in the section model, as the !! throws otherwise.
            PassengerInfoStore.setFieldValue(section.context, field!!, option.id)

            BookingEventTracker.trackBookingFieldValidity(
                    "clickSelect",
                    "Field",
                    field.id,
                    field.type ?: "",
                    true,
                    true,
                    skipEvent,
                    section.itineraryId,
                    section.bookingSessionId)
            val relatedField = model.getFieldModelById(relatedFieldId)
            // The payload is state then country joined by a comma: state S1 and country C1 give
            // "S1,C1", and a missing country field gives "S1,null".
            EventBus.getDefault().post(
                    UpdateEvent("state_changed", field.id, "${field.value},${relatedField?.value}")
            )
            skipEvent = false
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            val field = model.getFieldModelById(fieldId)
            field?.let {
                BookingEventTracker.trackBookingFieldValidity(
                    "clickSelect",
                    "Field",
                    it.id,
                    it.type ?: "",
                    false,
                    false,
                    skipEvent,
                    section.itineraryId,
                    section.bookingSessionId)
            }
            skipEvent = false
        }
    }

    /**
     * Used when no linked state spinner exists: stores the country for one country-typed field and
     * tracks it, posting no event.
     */
    private class FieldSpinnerListener : AdapterView.OnItemSelectedListener {

        private val section: BillingSection
        private val model: FieldModel
        private val fieldModel: FieldModel
        private val spinner: Spinner
        private var skipEvent: Boolean = true

        constructor(
                spinner: Spinner,
                model: FieldModel,
                fieldModel: FieldModel,
                section: BillingSection)
        {
            this.section = section
            this.spinner = spinner
            this.model = model
            this.fieldModel = fieldModel
        }

        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val item = spinner.getItemAtPosition(position) as String
            val field = model.getFieldModelById(fieldModel.id)
            // The store is written even for an empty item, with "" when no id is found, while
            // field.value changes only for a non-empty item, so an empty selection keeps the old
            // model value.
            PassengerInfoStore.setFieldValue(section.context, field!!, LocalityManager.getCountryId(item) ?: "")
            if (!TextUtils.isEmpty(item)) {
                field.value = LocalityManager.getCountryId(item)
            }
            BookingEventTracker.trackBookingFieldValidity(
                    "clickSelect",
                    "Field",
                    field.id,
                    field.type ?: "",
                    true,
                    true,
                    skipEvent,
                    section.itineraryId,
                    section.bookingSessionId)
            skipEvent = false
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            val field = model.getFieldModelById(fieldModel.id)
            field?.let {
                // Same not-selected report as the other listeners, with both flags false.
                BookingEventTracker.trackBookingFieldValidity(
                    "clickSelect",
                    "Field",
                    it.id,
                    it.type ?: "",
                    false,
                    false,
                    skipEvent,
                    section.itineraryId,
                    section.bookingSessionId)
            }
            skipEvent = false
        }
    }
    //endregion
}
