/*
 * Builds Android views for booking form fields from FieldModel configs: createFieldView dispatches
 * on field.type to per-type builders for labels, headings, text inputs, spinners, checkboxes,
 * radio groups and date pickers, returning null for types it does not render. Views are tagged
 * with the field id, or the id plus a suffix such as "_label" or "_error_field", so they can be
 * found by tag. Text inputs start from the PassengerInfoStore value and write edits back through
 * TrimmingTextWatcher; bindTextFocus then attaches FieldFocusListener, which calls
 * sendContactDetails on blur. State shared across calls lives in the object: two pending flags for
 * spinner focus and the AccountManager given to setBookingSession.
 */
package app.trips

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.BulletSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.squareup.timessquare.CalendarPickerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.booking_native.widget.WRadioButton
import com.dalratro.dalratro.booking_native.widget.WRadioGroup
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.OptionsModel

import app.account.AccountManager
import app.cache.BookingEventTracker
import app.cache.LocalityManager
import app.cache.WapiEventTracker
import app.util2.DateUtils
import app.util2.TextFormatter
import app.util2.ViewHelper

import adapters.CountryAdapter
import adapters.SelectAdapter

import events.UpdateEvent

import org.greenrobot.eventbus.EventBus

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Factory class to create views from field configs.
 *
 *
 * Supports radio, select, checkbox, state/country, and all text input types
 *
 */
object FieldViewFactory {
    private val TAG = FieldViewFactory::class.java.simpleName
    // Set when a spinner is created so that its first focus does not open the picker.
    private var countrySelectPending = false
    /**
     * Like countrySelectPending but for state spinners; being one flag on the object, creating any
     * state spinner re-arms it for whichever state spinner gains focus next.
     */
    private var stateSelectPending = false
    /**
     * Read only by sendContactDetails; while null the user is treated as not logged in.
     */
    private var bookingSession: AccountManager? = null

    /**
     * Inflates a compact or standard text input layout, applies length, input type, hint, tag and
     * helper text, and preloads the saved value; inputType is an InputType value, where TYPE_NULL
     * leaves the layout's own type.
     */
    private fun createTextInputLayout(context: Context, model: FieldModel, inputType: Int): TextInputLayout {
        val root: TextInputLayout
        if (model.styles != null && (model.styles.contains("compact-day") || model.styles.contains("compact-year"))) {
            root = View.inflate(context, R.layout.field_text_input_compact, null) as TextInputLayout
            // Compact day and year fields get width 0 with weight 1, so fields in one row split
            // its width evenly.
            val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            val scale = context.resources.displayMetrics.density
            // Dp to px with +0.5 before truncation: at density 3.0 this gives margin 24 and top 6,
            // while bottom is -11 because -12 + 0.5 = -11.5 truncates toward zero.
            val margin = (8 * scale + 0.5f).toInt()
            val top = (2 * scale + 0.5f).toInt()
            val bottom = (-4 * scale + 0.5f).toInt()
            layoutParams.setMargins(margin, top, bottom, 0)
            layoutParams.gravity = Gravity.TOP
            root.layoutParams = layoutParams
        } else {
            root = View.inflate(context, R.layout.field_text_input, null) as TextInputLayout
        }
        val inputText = root.findViewById<TextInputEditText>(R.id.inputField)
        // Compact fields get a length limit: the validation's max length, else 100 chars
        if (model.styles != null && (model.styles.contains("compact-day") || model.styles.contains("compact-year"))) {
            val maxLength = if (model.validation.maxLength > 0) model.validation.maxLength else 100
            // Assigning the array replaces all filters on the input with this single length
            // filter.
            val FilterArray = arrayOfNulls<InputFilter>(1)
            FilterArray[0] = LengthFilter(maxLength)
            inputText.filters = FilterArray
            // Set before the generic input-type step below, which leaves this number type alone.
            if (model.validation.digitsOnly) {
                inputText.inputType = InputType.TYPE_CLASS_NUMBER
            }
        }
        root.hint = model.label
        // The model id as tag lets FieldFocusListener find this layout with findViewWithTag.
        root.tag = model.id
        // Helper text needs the inflated root to be a CustomTextInputLayout; the cast throws a
        // ClassCastException otherwise.
        if (model.helptext.isNotEmpty()) {
            (root as CustomTextInputLayout).setHelperText(model.helptext)
        }
        // TYPE_NULL keeps the layout's own input type, and a compact digits-only field keeps its
        // number type. Otherwise the text class bit is added when no class is set, so the email
        // variation 0x20 becomes 0x21.
        if (inputType != InputType.TYPE_NULL && !(model.validation.digitsOnly && inputText.inputType == InputType.TYPE_CLASS_NUMBER)) {
            // Example: createTextField passes TYPE_TEXT_FLAG_CAP_WORDS (0x2000), whose class bits
            // are 0, so it becomes 0x2001; phone and number types already carry a class and pass
            // unchanged.
            inputText.inputType = if ((inputType and InputType.TYPE_MASK_CLASS) == 0) inputType or InputType.TYPE_CLASS_TEXT else inputType
        }

        inputText.isSingleLine = true
        // The watcher is added before the saved value is restored, so restoring it runs the
        // watcher and writes the trimmed text back to the model and the store.
        inputText.addTextChangedListener(TrimmingTextWatcher(model, context))
        val savedValue = PassengerInfoStore
                .getFieldValue(context, model)
        // An empty saved value leaves the field blank and the model value untouched by this
        // method.
        if (savedValue.isNotEmpty()) {
            inputText.setText(savedValue)
        }
        return root
    }

    private fun createPhoneField(context: Context, model: FieldModel): TextInputLayout {
        return createTextInputLayout(context, model, InputType.TYPE_CLASS_PHONE)
    }

    private fun createPlainTextLabel(context: Context, model: FieldModel): TextView {
        val root = View.inflate(context, R.layout.field_text_label, null) as TextView
        root.text = model.label
        return root
    }

    /**
     * Renders the label as parsed HTML with LinkMovementMethod so links respond to taps; from API
     * 26 the view is made not focusable.
     */
    private fun createRichTextLabel(context: Context, model: FieldModel): TextView {
        val root = View.inflate(context, R.layout.field_richtext_label, null) as TextView
        root.isClickable = true
        root.movementMethod = LinkMovementMethod.getInstance()
        val html = TextFormatter.parseHtml(model.label)
        root.text = html
        ViewHelper.styleLinks(root)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            root.focusable = View.NOT_FOCUSABLE
        }
        return root
    }

    /**
     * Builds a labelled spinner over the field's options with OptionSelectListener; returns null
     * when options are null or the label is empty, so createFieldView yields no view.
     */
    private fun createSelectField(context: Context, model: FieldModel, itineraryId: String, bookingSessionId: String): View? {
        if (model.options == null) {
            Log.e(TAG, "SELECT FIELD HAS NO VALUES")
            return null
        }
        // The cast needs options to be an ArrayList at runtime, not just a List.
        val adapter = SelectAdapter(context, model
                .options as ArrayList<OptionsModel>)
        val root = View.inflate(context, R.layout.field_spinner, null) as LinearLayout

        // Label
        val labelView = createFieldLabel(context, model)
        if (labelView == null) {
            Log.e(TAG, "Field has no label: " + model.id)
            return null
        }
        // Index 0 puts the label above the spinner from the layout.
        root.addView(labelView, 0)

        // Spinner
        val spinner = root.findViewById<Spinner>(R.id.spinner_view)
        spinner.tag = model.id

        // Adapter!
        spinner.adapter = adapter

        spinner.onItemSelectedListener = OptionSelectListener(spinner, model, itineraryId, bookingSessionId)

        // Error label
        root.addView(createErrorLabel(context, model))
        return root
    }

    /**
     * Returns null for an empty label; the label view gets the id plus "_label" as tag.
     */
    private fun createFieldLabel(context: Context, model: FieldModel): View? {
        if (model.label.isEmpty()) {
            return null
        }

        // Label
        val labelView = View.inflate(context, R.layout.field_text_label, null) as TextView
        labelView.tag = model.id + "_label"
        labelView.text = model.label
        return labelView
    }

    /**
     * Builds a labelled spinner for a state field and arms stateSelectPending so its first focus
     * does not open the dropdown.
     */
    private fun createStateField(context: Context, model: FieldModel): View {
        val root = View.inflate(context, R.layout.field_spinner, null) as LinearLayout

        // Label
        createFieldLabel(context, model)?.let { root.addView(it, 0) }

        // Spinner
        val spinner = root.findViewById<Spinner>(R.id.spinner_view)
        spinner.tag = model.id

        stateSelectPending = true
        spinner.isFocusableInTouchMode = true
        // The first focus after creation only clears the flag; any later focus opens the dropdown
        // with performClick, but only while the spinner is attached to a window.
        spinner.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (spinner.windowToken != null && !stateSelectPending) {
                    spinner.performClick()
                }
                stateSelectPending = false
            }
        }

        // No adapter is set here

        // Error label
        root.addView(createErrorLabel(context, model))
        return root
    }

    /**
     * Converts dp to px with applyDimension and truncates; at density 2.75, 3 dp gives 8.25, so 8.
     */
    private fun dpToPx(context: Context?, dp: Int): Int {
        val displayMetrics = context!!.resources.displayMetrics
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), displayMetrics)
        return px.toInt()
    }

    /**
     * Identifies the booking contact to WapiEventTracker from stored passenger values, not model
     * values, and only when called for one of the four contact fields.
     */
    internal fun sendContactDetails(context: Context, model: FieldModel) {
        // Only contact fields are relevant
        if (!listOf("firstName", "lastName", "email", "confirmEmail").contains(model.id)) {
            return
        }
        val fname = PassengerInfoStore.getPassengerInfo(context, "firstName")
        val lname = PassengerInfoStore.getPassengerInfo(context, "lastName")
        val email = PassengerInfoStore.getPassengerInfo(context, "email")
        val confirm = PassengerInfoStore.getPassengerInfo(context, "confirmEmail")
        // Stops unless the stored email passes TextFormatter.isValidEmail and equals the stored
        // confirmEmail value.
        if (!TextFormatter.isValidEmail(email) || email != confirm) {
            return
        }
        // Only attempt to send user details from inputs if they are not already logged in
        if (bookingSession != null && bookingSession?.isLoggedIn() == true) {
            return
        }
        // Only a NativeBookingActivity context is reported; names are sent when both are
        // non-empty, otherwise null names and the email alone.
        if (context is NativeBookingActivity) {
            // Send contact details that are available and valid
            if (!TextUtils.isEmpty(fname) && !TextUtils.isEmpty(lname)) {
                // Identify user
                WapiEventTracker.trackIdentify(context,
                       "booking",
                        fname,
                        lname,
                        email)
            } else {
                WapiEventTracker.trackIdentify(context,
                        "booking",
                        null,
                        null,
                        email)
            }
        }
    }

    fun setBookingSession(accountManager: AccountManager?) {
        bookingSession = accountManager
    }

    /**
     * Shows a dialog holding a freshly inflated CalendarPickerView and returns that view, so the
     * caller initialises dates and listeners after the dialog is already shown; the positive
     * button only dismisses.
     */
    private fun showCalendarDialog(context: Context, title: String, layout: Int): CalendarPickerView {
        val tf = Typeface.createFromAsset(context.assets, "fonts/Proxima-Nova-Regular.otf")
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(layout, null, false) as CalendarPickerView
        view.setDateTypeface(tf)
        val dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.dates_select_this_date) { paramDialogInterface, _ -> paramDialogInterface.dismiss() }
                .create()
        // fixDialogDimens runs from the show listener, once the dialog is displayed.
        dialog.setOnShowListener { view.fixDialogDimens() }
        dialog.show()
        return view
    }

    /**
     * Builds a checkbox whose checked state is written to model.value; the value is reset to false
     * on every build and no stored value is read.
     */
    private fun createBooleanField(context: Context, model: FieldModel, itineraryId: String, bookingSessionId: String): LinearLayout {
        val root = View.inflate(context, R.layout.field_boolean_input, null) as LinearLayout
        val checkBox = root.findViewById<CheckBox>(R.id.inputCheckBox)
        model.value = false
        checkBox.text = model.label
        checkBox.tag = model.id
        checkBox.setOnCheckedChangeListener { compoundButton, b ->
            model.value = b
            // Optional checkboxes always report as valid
            if (model.validation.isRequired) {
                // model.type!! cannot fail here, as createFieldView only reaches this builder when
                // type is "boolean".
                BookingEventTracker.trackBookingField("clickSelect", "Field",
                        model.id, model.type!!, b, itineraryId, bookingSessionId)
            } else {
                BookingEventTracker.trackBookingField("clickSelect", "Field",
                        model.id, model.type!!, true, itineraryId, bookingSessionId)
            }
        }
        // Error label
        root.addView(createErrorLabel(context, model))

        // Tag field
        root.tag = model.id + "_parent_field"
        return root
    }

    /**
     * Builds a country spinner over LocalityManager country names, preselects a country, and binds
     * CountrySelectListener, which stores the country id into the model.
     */
    private fun createCountryField(context: Context, model: FieldModel): View {
        val adapter: ArrayAdapter<*> = CountryAdapter(context, LocalityManager.getCountryNames())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val root = View.inflate(context, R.layout.field_spinner, null) as LinearLayout

        // Label
        createFieldLabel(context, model)?.let { root.addView(it, 0) }

        // Spinner
        val spinner = root.findViewById<Spinner>(R.id.spinner_view)
        // Same first-focus guard as createStateField, using countrySelectPending.
        countrySelectPending = true
        spinner.isFocusableInTouchMode = true
        spinner.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (spinner.windowToken != null && !countrySelectPending) {
                    spinner.performClick()
                }
                countrySelectPending = false
            }
        }
        spinner.tag = model.id

        spinner.adapter = adapter
        val countryCode = PassengerInfoStore
                .getFieldValue(context, model)

        // Preselection by name: a stored code that LocalityManager cannot name falls back to
        // "United States"; with no stored code the default locale's country code is named instead,
        // and a null or empty name again falls back to "United States".
        val country: String?
        if (countryCode.isNotEmpty()) {
            val name = LocalityManager.getCountryName(countryCode)
            country = name ?: "United States"
            selectSpinnerValue(spinner, country)
        } else {
            val locale = Locale.getDefault().country
            country = if (locale != null) LocalityManager.getCountryName(locale) else ""
            if (country == null || country.isEmpty()) {
                selectSpinnerValue(spinner, "United States")
            } else {
                selectSpinnerValue(spinner, country)
            }
        }

        spinner.onItemSelectedListener = CountrySelectListener(model)

        // Error label
        root.addView(createErrorLabel(context, model))
        return root
    }

    /**
     * Selects the first item equal to value by linear scan; with no match the selection is left
     * unchanged.
     */
    private fun selectSpinnerValue(spinner: Spinner, value: String) {
        val size = spinner.count
        for (i in 0 until size) {
            if (spinner.getItemAtPosition(i) == value) {
                spinner.setSelection(i)
                break
            }
        }
    }

    /**
     * Builds a date input that opens a calendar dialog on touch; the field shows the locale's
     * short date format while model.value holds the DateUtils.formatDate form.
     */
    private fun createDateField(context: Context, model: FieldModel): View {
        val root = createTextInputLayout(context, model, InputType.TYPE_DATETIME_VARIATION_DATE)
        val inputField = root.findViewById<TextInputEditText>(R.id.inputField)

        val calendar = Calendar.getInstance()
        val formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
        if (inputField.text.isNullOrEmpty()) {
            // setText runs TrimmingTextWatcher, which sets model.value and the store to the shown
            // text; the next line then replaces model.value with the DateUtils form, while the
            // store keeps the shown text.
            inputField.setText(formatter.format(calendar.time))
            model.value = DateUtils.formatDate(calendar)
        }
        // Returning true consumes every touch, so the calendar dialog is the only way to change
        // the date; each ACTION_DOWN opens a new dialog.
        inputField.setOnTouchListener { paramView, paramMotionEvent ->
            when (paramMotionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    val title = model.label
                    val calendarPickerView = showCalendarDialog(context, title, R.layout.dialog_calendar_picker)

                    // Selectable range runs from 100 years before to 50 years after the current
                    // date.
                    val minCal = Calendar.getInstance()
                    minCal.add(Calendar.YEAR, -100)

                    val maxCal = Calendar.getInstance()
                    maxCal.add(Calendar.YEAR, 50)

                    var selectedDate = Calendar.getInstance().time
                    // Starts on the model's date when set, which must be a String that
                    // DateUtils.parseDate accepts.
                    if (model.value != null) {
                        selectedDate = DateUtils.parseDate(model.value as String).time
                    }

                    calendarPickerView
                            .init(minCal.time, maxCal.time)
                            .withSelectedDate(selectedDate)
                    calendarPickerView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
                        override fun onDateSelected(date: Date) {
                            // Same order as above: the text first, then model.value overwritten
                            // with the DateUtils form of the picker's selected date.
                            inputField.setText(formatter.format(date))
                            val selectedCal = Calendar.getInstance()
                            selectedCal.time = calendarPickerView.selectedDate
                            model.value = DateUtils.formatDate(selectedCal)
                        }

                        override fun onDateUnselected(date: Date) {}
                    })
                }
            }
            true
        }
        return root
    }

    private fun createEmailField(context: Context, model: FieldModel): TextInputLayout {
        return createTextInputLayout(context, model, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    }

    private fun createDecimalField(context: Context, model: FieldModel): TextInputLayout {
        // Number class with the decimal flag; the class bits are set, so createTextInputLayout
        // passes it unchanged.
        val typeNumberDecimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        return createTextInputLayout(context, model, typeNumberDecimal)
    }

    /**
     * Level 0 uses the h1 layout and any other level h2; the billing section heading also gets a
     * lock icon on its right.
     */
    private fun createHeadingLabel(context: Context, model: FieldModel, level: Int): TextView {
        var root: TextView? = null
        if (level == 0) {
            root = View.inflate(context, R.layout.field_text_label_h1, null) as TextView
        } else {
            root = View.inflate(context, R.layout.field_text_label_h2, null) as TextView
        }
        root!!.text = model.label
        if (model.id == "billingSection") {
            val drawableId = R.drawable.ic_lock_black_24dp
            val backgroundDrawable = AppCompatResources.getDrawable(context, drawableId)!!
            root.setCompoundDrawablesWithIntrinsicBounds(null, null, backgroundDrawable, null)
            root.tag = "creditcard_title"
        }
        root.tag = model.id
        return root
    }

    private fun createTextField(context: Context, model: FieldModel): TextInputLayout {
        return createTextInputLayout(context,
                model,
                InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    }

    private fun createIntegerField(context: Context, model: FieldModel): TextInputLayout {
        return createTextInputLayout(context, model, InputType.TYPE_CLASS_NUMBER)
    }

    private fun createCreditCardField(context: Context, model: FieldModel): View? {
        return null
    }

    /**
     * Builds a radio group with one WRadioButton per entry of model.values, which must be
     * non-null; each button is tagged with its value id, and checking one writes that id to
     * model.value, posts an UpdateEvent with the field id and value, and tracks the click.
     */
    private fun createMultipleChoiceField(context: Context, model: FieldModel, itineraryId: String, bookingSessionId: String): View {
        val root = View.inflate(context, R.layout.field_multiplechoice, null) as LinearLayout

        val radioTitle = root.findViewById<TextView>(R.id.radioTitle)
        val ticketDeliveryGroup = root.findViewById<WRadioGroup>(R.id.ticketDeliveryGroup)
        val multiParent = root.findViewById<LinearLayout>(R.id.multiplechoice_errorfield)

        // Error view for group. have to setup a Text Watcher for the ticket delivery group.
        val radioErrorView = createErrorLabel(context, model)

        // Set the title
        radioTitle.text = model.label
        if (TextUtils.isEmpty(model.label)) {
            radioTitle.visibility = View.GONE
        }
        ticketDeliveryGroup.tag = model.id


        for (valuesModel in model.values!!) {
            val rButton = View.inflate(context, R.layout.wradiobutton, null) as WRadioButton
            // Styles
            if (model.styles != null) {
                if (model.styles.contains("no-border")) {
                    rButton.setHasBorder(false)
                }
            }
            rButton.radioButton.text = TextFormatter.parseHtml(valuesModel.label)
            rButton.radioButton.tag = valuesModel.id
            rButton.subtextView.text = valuesModel.placeholder

            val unprocessedPostButtonText = valuesModel.postButtonText
            val postButtonTextStyled: SpannableString
            if (unprocessedPostButtonText != null) {
                // Post-button text containing <li> is turned into plain lines with bullet spans;
                // other text is just parsed as HTML.
                if (Regex("<li>").containsMatchIn(unprocessedPostButtonText)) {
                    val postText: String = TextFormatter.listToText(unprocessedPostButtonText).trim().toString()
                    // Collects each newline index of the trimmed text, e.g. "A\nB\nC" gives [1,
                    // 3]; the spans below are cut at these positions, with a separate branch for
                    // two or more newlines.
                    val occurrences: Sequence<MatchResult> = Regex("\\n").findAll(postText)
                    val newLines: ArrayList<Int> = ArrayList()
                    for (occurrence: MatchResult in occurrences) {
                        newLines.add(occurrence.range.first)
                    }
                    postButtonTextStyled = SpannableString(postText)
                    if (postText.isNotEmpty()) {
                        when {
                            newLines.size > 1 -> {
                                var i = 0
                                for (newLine in newLines) {
                                    when {
                                        i == 0 -> postButtonTextStyled.setSpan(BulletSpan(), 0, newLine - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        i < newLines.size -> postButtonTextStyled.setSpan(BulletSpan(), newLines[i - 1] + 1, newLine - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                    i++
                                }
                                if (newLines.size > 1) {
                                    postButtonTextStyled.setSpan(BulletSpan(), newLines.last() + 1, postText.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                            }
                            else -> postButtonTextStyled.setSpan(BulletSpan(), 0, postText.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    // Each BulletSpan is swapped for a BulletSpan2 built from 3 dp and 8 dp pixel
                    // values over the same range, with SPAN_INCLUSIVE_EXCLUSIVE.
                    val bullets: Array<BulletSpan> = postButtonTextStyled.getSpans(0, postButtonTextStyled.length, BulletSpan::class.java)
                    for (i in bullets.indices) {
                        val bullet: BulletSpan = bullets.get(i)
                        val start = postButtonTextStyled.getSpanStart(bullet)
                        val end = postButtonTextStyled.getSpanEnd(bullet)
                        postButtonTextStyled.removeSpan(bullet)
                        postButtonTextStyled.apply {
                            setSpan(BulletSpan2(dpToPx(context, 3), dpToPx(context, 8)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                    rButton.subtextView.text = postButtonTextStyled
                } else {
                    rButton.subtextView.text = TextFormatter.parseHtml(unprocessedPostButtonText)
                }
                // The subtext is marked and made visible only when post-button text exists.
                rButton.hasSubtext = true
                rButton.subtextView.visibility = View.VISIBLE
            }
            rButton.radioButton.setOnCheckedChangeListener { buttonView, isChecked ->
                radioErrorView.visibility = View.GONE
                rButton.onRadioCheckedChanged(buttonView, isChecked)
                // Only a check that changes the stored tag, compared by reference, posts the event
                // and tracks the click; unchecking only hides the error label.
                if (isChecked && model.value !== buttonView.tag) {
                    model.value = buttonView.tag
                    if (isChecked) {
                        EventBus.getDefault().post(
                                UpdateEvent(
                                        "update_multiple_choice_input_field",
                                        model.id,
                                        model.value.toString()
                                )
                        )
                    }
                    BookingEventTracker.trackBookingField("clickSelect", "Field", model.id,
                            model.type!!, true, itineraryId, bookingSessionId)
                }
            }
            ticketDeliveryGroup.addView(rButton)
        }
        // Notify the group whenever the error label has text
        radioErrorView.addTextChangedListener(RadioGroupResetWatcher(radioErrorView, ticketDeliveryGroup))

        // Setup error messaging if invalid
        multiParent.addView(radioErrorView)
        return root
    }

    fun createHeading(context: Context, field: FieldModel, level: Int): View? {
        if (TextUtils.isEmpty(field.label)) {
            return null
        }
        return createHeadingLabel(context, field, level)
    }

    /**
     * Attaches a FieldFocusListener to the inner input of a TextInputLayout for text, email,
     * float, phone and integer fields only; other types, including date, and non-TextInputLayout
     * views are left unbound.
     */
    fun bindTextFocus(context: Context, parent: ViewGroup, field: FieldModel,
                      rootField: FieldModel,
                      fieldView: View?,
                      itineraryId: String, bookingSessionId: String) {
        // Skip if not in list
        if (field.type == null || !listOf("text", "email", "float", "phone", "integer").contains(field.type!!)) {
            "Not a text input type: " + field.type + " for id: " + field.id
            return
        }

        // Get the text input view
        var textInputLayout: TextInputLayout? = null
        if (fieldView is TextInputLayout) {
            textInputLayout = fieldView
        }
        if (textInputLayout == null) {
            return
        }

        // Get the inner edit text
        val inputField = textInputLayout.findViewById<TextInputEditText?>(R.id.inputField)

        // Bind the listener
        if (inputField != null) {
            // Replaces any focus listener already on the input.
            inputField.onFocusChangeListener = FieldFocusListener(inputField, field, context, textInputLayout,
                    rootField, parent, itineraryId, bookingSessionId)
        }
    }

    /**
     * Selects the first item whose OptionsModel id equals state; every item must be an
     * OptionsModel or the cast throws, and no match leaves the selection as is.
     */
    fun selectSpinnerOption(spinner: Spinner, state: String) {
        val count = spinner.count
        for (i in 0 until count) {
            val option = spinner.getItemAtPosition(i) as OptionsModel
            if (option.id == state) {
                spinner.setSelection(i)
                break
            }
        }
    }

    /**
     * Replaces a SelectAdapter spinner's options and keeps the previous choice by name: if the old
     * selection was named "Texas" and the new list has an option named "Texas" at index 5,
     * position 5 is selected, otherwise position 0.
     */
    fun updateSelectOptions(spinner: Spinner, options: ArrayList<OptionsModel>) {
        val adapter = spinner.adapter as SelectAdapter

        // Get the old value
        val oldSelection = spinner.selectedItem
        val optionModel = if (oldSelection is OptionsModel) oldSelection else null
        // Stays "not_set" when nothing is selected or the selection has no name.
        var oldValue = "not_set"
        if (optionModel != null) {
            val old = optionModel.name
            if (old != null) {
                oldValue = old
            }
        }

        // Update options
        adapter.clear()
        adapter.addAll(options)
        adapter.notifyDataSetChanged()

        // Start from 0 if the old selection is no longer available
        val newOption = options.firstOrNull { it.name == oldValue }
        if (newOption == null) {
            spinner.setSelection(0)
        } else {
            spinner.setSelection(options.indexOf(newOption))
        }
    }

    /**
     * Returns null for an empty type, for "token" and unknown types, and for builders that yield
     * none: creditcardnumber, and select fields lacking options or a label.
     */
    fun createFieldView(context: Context, field: FieldModel, itineraryId: String, bookingSessionId: String): View? {
        if (TextUtils.isEmpty(field.type)) {
            Log.e(TAG, "Field type is null for id: " + field.id)
            return null
        }
        val view: View?
        when (field.type) {
            "richtextcontent" -> view = createRichTextLabel(context, field)
            "plaintextcontent" -> view = createPlainTextLabel(context, field)
            "text" -> view = createTextField(context, field)
            "email" -> view = createEmailField(context, field)
            "float" -> view = createDecimalField(context, field)
            "phone" -> view = createPhoneField(context, field)
            "integer" -> view = createIntegerField(context, field)
            "creditcardnumber" -> view = createCreditCardField(context, field)
            "multiplechoice" -> view = createMultipleChoiceField(context, field, itineraryId, bookingSessionId)
            "select" -> view = createSelectField(context, field, itineraryId, bookingSessionId)
            "state" -> view = createStateField(context, field)
            "country" -> view = createCountryField(context, field)
            "boolean" -> view = createBooleanField(context, field, itineraryId, bookingSessionId)
            "date" -> view = createDateField(context, field)
            "token" -> view = null
            else -> {
                Log.e(TAG, "Unknown type: " + field.type + " for id: " +
                        field.id)
                view = null
            }
        }
        return view
    }

    /**
     * Builds a hidden caption-styled error label in the error color, tagged with the id plus
     * "_error_field"; the context-taking setTextAppearance works on all API levels.
     */
    fun createErrorLabel(context: Context, field: FieldModel): TextView {
        val errorLabel = TextView(context)
        @Suppress("DEPRECATION")
        errorLabel.setTextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Caption
)
        errorLabel.setTextColor(ContextCompat.getColor(context, R.color.design_textinput_error_color_light))
        errorLabel.tag = field.id + "_error_field"
        errorLabel.visibility = View.GONE
        "Adding Errorfield tag: " + errorLabel.tag
        return errorLabel
    }
}
