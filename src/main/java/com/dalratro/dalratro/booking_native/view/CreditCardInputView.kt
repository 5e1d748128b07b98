/*
 * Hosts the card number, expiry and CVV inputs of a booking form and configures them from a
 * FieldModel for the chosen PaymentProvider. bindFields must run first. It stores the tracking
 * ids, gives the allowed card types to the shared CardValidator, then installs the watchers and
 * focus listeners on each input. The validity flags change only in the blur branch of a focus
 * listener, which fillFromScannedCard also calls directly, and every focus or blur sends a
 * tracking event with the current flag. The scan button launches the card scanner on the host
 * activity, and fillFromScannedCard accepts its CreditCard result.
 */
package com.dalratro.dalratro.booking_native.view

import app.analytics.AnalyticsManager
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.dalratro.dalratro.model.PaymentProvider
import com.dalratro.dalratro.model.booking.FieldModel
import app.epoxy.models.ViewIds
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import app.payment.CardNumberFormatter
import app.payment.CardValidator
import app.cache.BookingEventTracker

/**
 * Credit card input fields including CCV, Expiration date and Card Number.
 */
class CreditCardInputView
  /**
   * JvmOverloads generates the (Context) and (Context, AttributeSet) constructors, so the view can
   * be inflated from XML.
   */
  @JvmOverloads
  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
  ) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val TAG = CreditCardInputView::class.java.simpleName
    // One validator serves every field, the icon choice and creditCardType. setupCreditCardTypes
    // fills its allowed types before the card number field is wired, and creditCardValidation
    // exposes the same instance.
    private val validation = CardValidator()

    // These flags start false and are recomputed only when a field is left. They describe the text
    // as of the last blur, so typing after a blur leaves them stale until the next blur. If the
    // field model for a field is missing, its flag stays false for good.
    var isCvvValid: Boolean = false
      private set
    var isExpiryValid: Boolean = false
      private set
    var isCardNumberValid: Boolean = false
      private set

    // Both ids are assigned at the start of bindFields, before any focus listener that reads them
    // is installed, so tracking never sees them uninitialised.
    private lateinit var itineraryId: String
    private lateinit var bookingSessionId: String

    private fun trackScanClick() {
      // Track the scan click.
      AnalyticsManager.trackStructuredEvent(
        "native_booking",
        "click",
        "scan_creditcard",
        "",
      )
    }

    // Replaces the whole filters array with a single LengthFilter, which drops any filter set
    // earlier. The card number watcher relies on this to re-cap the length on every edit instead
    // of stacking limits.
    private fun applyLengthFilter(
      text: TextInputEditText,
      length: Int,
    ) {
      val filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(length)
      text.filters = filterArray
    }

    private fun setupScanButton() {
      val scanButton = findViewById<AppCompatImageView>(ViewIds.creditcard_camera)
      scanButton.setOnClickListener {
        trackScanClick()

        // The scanner is asked to require expiry and CVV and to suppress manual entry. It is
        // started on the host, which is cast to NativeBookingActivity, with SCAN_CARD_REQUEST_CODE
        // so the result comes back to that activity.
        val scanIntent = Intent(context, CardIOActivity::class.java)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)

        // Open the card io activity that handles card scanning.
        (context as NativeBookingActivity).startActivityForResult(
          scanIntent,
          SCAN_CARD_REQUEST_CODE,
        )
      }
    }

    // The provider picks the field id: Ayden uses the encrypted name and Fiserv the plain one.
    // With no matching model the CVV input keeps its layout defaults and gets no listener. The
    // phone input type gives a numeric keypad, and the length is capped at 4 digits.
    private fun setupCvvField(
      fieldModel: FieldModel,
      paymentProvider: PaymentProvider,
    ) {
      val ccvFieldModel =
        when (paymentProvider) {
          PaymentProvider.Ayden -> fieldModel.getFieldModelById("encryptedSecurityCode")
          PaymentProvider.Fiserv -> fieldModel.getFieldModelById("cvv")
        }

      if (ccvFieldModel != null) {
        findViewById<CustomTextInputLayout>(ViewIds.creditcard_cvv).hint = ccvFieldModel.label
        findViewById<CustomTextInputLayout>(ViewIds.creditcard_cvv).tag = ccvFieldModel.id
        findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input).inputType = InputType.TYPE_CLASS_PHONE
        findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input).setSingleLine(true)
        applyLengthFilter(findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input), 4)
        // On blur the error display is cleared and the CVV is validated against the provider's
        // rules. The tracking event that follows reads the flag after that update. On focus, the
        // event carries the result of the previous blur.
        findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input).onFocusChangeListener =
          View.OnFocusChangeListener { view, b ->
            if (!b) {
              findViewById<CustomTextInputLayout>(ViewIds.creditcard_cvv).isErrorEnabled = false
              val text = (view as TextInputEditText).text
              // Validate the cvv.
              isCvvValid = validation.isValidCvv(text.toString(), paymentProvider)
            }

            if (b) {
              BookingEventTracker.trackBookingField(
                "focusInput",
                "Field",
                ccvFieldModel.id,
                ccvFieldModel.type ?: "",
                isCvvValid,
                itineraryId,
                bookingSessionId,
              )
            } else {
              BookingEventTracker.trackBookingField(
                "blurInput",
                "Field",
                ccvFieldModel.id,
                ccvFieldModel.type ?: "",
                isCvvValid,
                itineraryId,
                bookingSessionId,
              )
            }
          }
      }
    }

    // Both the month and year models must exist, or the expiry input stays unconfigured. The hint
    // joins their placeholders, so placeholders "MM" and "YY" give "MM/YY". That five-character
    // shape matches the length cap of 5.
    private fun setupExpiryField(
      fieldModel: FieldModel,
      paymentProvider: PaymentProvider,
    ) {
      val expiryDateModel =
        when (paymentProvider) {
          PaymentProvider.Ayden -> fieldModel.getFieldModelById("encryptedExpiryMonth")
          PaymentProvider.Fiserv -> fieldModel.getFieldModelById("expiryMonth")
        }

      val expiryDateYearModel =
        when (paymentProvider) {
          PaymentProvider.Ayden -> fieldModel.getFieldModelById("encryptedExpiryYear")
          PaymentProvider.Fiserv -> fieldModel.getFieldModelById("expiryYear")
        }

      if (expiryDateModel != null && expiryDateYearModel != null) {
        findViewById<CustomTextInputLayout>(ViewIds.creditcard_exp_date)
          .hint = expiryDateModel.placeholder + "/" + expiryDateYearModel.placeholder
        findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).inputType = InputType.TYPE_CLASS_PHONE
        findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).setSingleLine(true)
        applyLengthFilter(findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input), 5)
        findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input)
          .addTextChangedListener(
            object : TextWatcher {
              // isUpdating stops the re-entry caused by setText firing afterTextChanged again.
              // previousText lets the watcher tell whether the user added, removed or replaced a
              // character.
              private var isUpdating = false
              private var previousText = ""

              override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int,
              ) {
              }

              override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int,
              ) {
              }

              override fun afterTextChanged(s: Editable) {
                // Prevent an infinite loop of calling this function when the text is set back.
                if (isUpdating) return

                // When text grows, two characters get a slash appended ("12" becomes "12/"). At
                // three characters, the slash is inserted after the month ("123" becomes "12/3").
                if (s.toString().length > previousText.length) {
                  if (s.toString().length == 2) {
                    updateText("$s/")
                  } else if (s.toString().length == 3) {
                    updateText(s.subSequence(0, 2).toString() + "/" + s.last())
                  }
                } else if (s.toString().length < previousText.length) {
                  // On deletion a trailing slash is removed as well, so backspacing "12/3" to
                  // "12/" leaves "12". This lets one backspace get past the separator.
                  if (s.isNotEmpty() && s.last().toString() == "/") {
                    updateText(s.toString().dropLast(1))
                  }
                } else {
                  // Same-length edits count as replacements. If the previous text was a month plus
                  // slash, the slash is rebuilt in front of the last character. Otherwise a
                  // trailing slash is dropped.
                  if (previousText.length == 3 && previousText.last().toString() == "/") {
                    updateText(s.subSequence(0, 2).toString() + "/" + s.last())
                  } else if (s.isNotEmpty() && s.last().toString() == "/") {
                    updateText(s.toString().dropLast(1))
                  }
                }

                // Recorded after any reformatting so the next call compares against this edit.
                previousText = s.toString()

                // Keep the cursor at the end of the text.
                findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).text?.length?.let { length ->
                  findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).setSelection(length)
                }

                // A full MM/YY moves focus to the CVV input. This also triggers the expiry blur
                // handler, which validates the date.
                if (s.toString().length == 5) {
                  findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input).requestFocus()
                }
              }

              // The flag is set only around setText, so the nested afterTextChanged returns at its
              // first check and the reformatted text is not processed twice.
              fun updateText(newText: String) {
                isUpdating = true
                findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).setText(newText)
                isUpdating = false
              }
            },
          )
        findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).onFocusChangeListener =
          View.OnFocusChangeListener { view, b ->
            if (!b) {
              findViewById<CustomTextInputLayout>(ViewIds.creditcard_exp_date).isErrorEnabled = false
              val text = (view as TextInputEditText).text
              // The year model goes to the validator with the raw "MM/YY" text.
              isExpiryValid = validation.isValidExpiryDate(text.toString(), expiryDateYearModel, paymentProvider)
            }

            if (b) {
              BookingEventTracker.trackBookingField(
                "focusInput",
                "Field",
                expiryDateModel.id,
                expiryDateModel.type ?: "",
                isExpiryValid,
                itineraryId,
                bookingSessionId,
              )
            } else {
              BookingEventTracker.trackBookingField(
                "blurInput",
                "Field",
                expiryDateModel.id,
                expiryDateModel.type ?: "",
                isExpiryValid,
                itineraryId,
                bookingSessionId,
              )
            }
          }
      }
    }

    // Same provider-based lookup as the other fields. Without a card number model, none of the
    // watchers or listeners below are attached.
    private fun setupCardNumberField(
      fieldModel: FieldModel,
      paymentProvider: PaymentProvider,
    ) {
      val cardNumberFieldModel =
        when (paymentProvider) {
          PaymentProvider.Ayden -> fieldModel.getFieldModelById("encryptedCardNumber")
          PaymentProvider.Fiserv -> fieldModel.getFieldModelById("cardNumber")
        }

      if (cardNumberFieldModel != null) {
        findViewById<CustomTextInputLayout>(ViewIds.creditcard_number)
          .hint = cardNumberFieldModel.label
        findViewById<CustomTextInputLayout>(ViewIds.creditcard_number)
          .tag = cardNumberFieldModel.id
        findViewById<TextInputEditText>(ViewIds.creditcard_number_input).inputType = InputType.TYPE_CLASS_PHONE
        findViewById<TextInputEditText>(ViewIds.creditcard_number_input).setSingleLine(true)

        // Two watchers are attached. Watchers run in the order they were added, so the formatter
        // handles each change before the icon and length watcher runs.
        findViewById<TextInputEditText>(ViewIds.creditcard_number_input).addTextChangedListener(
          CardNumberFormatter(findViewById(ViewIds.creditcard_number_input)),
        )
        findViewById<TextInputEditText>(ViewIds.creditcard_number_input).addTextChangedListener(
          object : TextWatcher {
            override fun beforeTextChanged(
              s: CharSequence,
              start: Int,
              count: Int,
              after: Int,
            ) {
            }

            override fun onTextChanged(
              s: CharSequence,
              start: Int,
              before: Int,
              count: Int,
            ) {
            }

            // On every edit the icon shows the brand detected so far, and the length cap follows
            // the validator's expected length for that brand. Once the text reaches that length,
            // focus moves to the expiry input, whose arrival blurs this field and runs validation.
            override fun afterTextChanged(s: Editable) {
              val text = s.toString()
              // Change the credit card validation icon.
              setCreditCardIcon(true)

              // Change the max character input length depending on the card number.
              val expectedLength = validation.expectedLength(text)
              applyLengthFilter(findViewById<TextInputEditText>(ViewIds.creditcard_number_input), expectedLength)

              // Focus on the next input.
              if (text.length == expectedLength) {
                findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).requestFocus()
              }
            }
          },
        )

        // On focus, the brand icon returns and the error is hidden while the user edits. On blur,
        // the number is validated and the invalid icon is shown if the check fails. The tracking
        // events follow the same focus and blur pattern as the other fields.
        findViewById<TextInputEditText>(ViewIds.creditcard_number_input).onFocusChangeListener =
          OnFocusChangeListener { view, hasFocus ->
            var text = (view as TextInputEditText).text
            val cardNumber = text.toString()

            // When the text field is in focus.
            if (hasFocus) {
              // Reset the card icon and clear the error while editing.
              setCreditCardIcon(true)
              findViewById<CustomTextInputLayout>(ViewIds.creditcard_number).isErrorEnabled = false
            } else {
              // Validate a credit card number when you click off of the input field.
              isCardNumberValid = validation.isValidCardNumber(cardNumber, paymentProvider)

              // Show error to the user if the cardNumber is invalid on change.
              setCreditCardIcon(isCardNumberValid)
            }

            if (hasFocus) {
              BookingEventTracker.trackBookingField(
                "focusInput",
                "Field",
                cardNumberFieldModel.id,
                cardNumberFieldModel.type ?: "",
                isCardNumberValid,
                itineraryId,
                bookingSessionId,
              )
            } else {
              BookingEventTracker.trackBookingField(
                "blurInput",
                "Field",
                cardNumberFieldModel.id,
                cardNumberFieldModel.type ?: "",
                isCardNumberValid,
                itineraryId,
                bookingSessionId,
              )
            }
          }
      }
    }

    // A true argument shows the brand icon for the current number, with any unrecognised type
    // string mapped to the card-back icon. A false argument shows the invalid icon regardless of
    // the text.
    private fun setCreditCardIcon(isValid: Boolean) {
      if (isValid) {
        val cardNumber = findViewById<TextInputEditText>(ViewIds.creditcard_number_input).text.toString()
        val cardIcon =
          when (validation.cardType(cardNumber)) {
            "visa" -> R.drawable.w_bm_ic_cc_visa
            "mastercard" -> R.drawable.w_bm_ic_cc_mastercard
            "amex" -> R.drawable.w_bm_ic_cc_amex
            "discover" -> R.drawable.w_bm_ic_cc_discover
            "maestro" -> R.drawable.w_bm_ic_cc_maestro
            "jcb" -> R.drawable.w_bm_ic_cc_jcb
            "dinersclub" -> R.drawable.w_bm_ic_cc_diners
            "unionpay" -> R.drawable.w_bm_ic_cc_unionpay
            else -> R.drawable.w_bm_ic_cc_back
          }
        findViewById<AppCompatImageView>(ViewIds.creditcard_icon).setImageResource(cardIcon)
      } else {
        findViewById<AppCompatImageView>(ViewIds.creditcard_icon).setImageResource(R.drawable.w_bm_ic_cc_invalid)
      }
    }

    // Builds a label-to-id map from the cardType field's values. A repeated label keeps only its
    // last id. The ids become the validator's allowed types, and the labels are shown joined by ",
    // " in HashMap order, which is unspecified, so "Visa, Amex" may appear reversed. Without a
    // cardType field, neither the validator nor the label text is changed.
    private fun setupCreditCardTypes(fieldModel: FieldModel) {
      val cardTypeKey = fieldModel.getFieldModelById("cardType")?.values
      if (cardTypeKey != null) {
        val cardTypes = hashMapOf<String, String>()

        for (value in cardTypeKey) {
          cardTypes[value.label] = value.id
        }

        validation.setAllowedTypes(cardTypes.values)
        findViewById<TextView>(ViewIds.creditcard_supported_types).text = TextUtils.join(", ", cardTypes.keys)
      }
    }

    // A null card is ignored. Spaces are stripped from the formatted number. The expiry is rebuilt
    // as two-digit month and year, so month 3 and year 2027 give "03/27". Each setText runs that
    // field's watchers, including the automatic focus moves.
    fun fillFromScannedCard(cardNumber: CreditCard?) {
      if (cardNumber != null) {
        findViewById<TextInputEditText>(ViewIds.creditcard_number_input)
          .setText(cardNumber.formattedCardNumber.replace(" ", ""))
        findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).setText(
          String.format("%02d/%02d", cardNumber.expiryMonth, cardNumber.expiryYear % 100),
        )
        findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input).setText(cardNumber.cvv)
        // The fields are checked only when left; the scanned values are checked the same way.
        for (id in listOf(ViewIds.creditcard_number_input, ViewIds.creditcard_exp_date_input, ViewIds.creditcard_cvv_input)) {
          // Calling the listener directly runs the blur branch, which validates the field and
          // sends a blur event, without moving real focus.
          findViewById<TextInputEditText>(id).let { it.onFocusChangeListener?.onFocusChange(it, false) }
        }
      }
    }

    // itineraryId and bookingSessionId are stored before any listener is installed, because the
    // listeners read them. Card types are set up before the card number field so that the
    // validator knows the allowed types before any number is checked.
    fun bindFields(
      fieldModel: FieldModel,
      itineraryId: String,
      bookingSessionId: String,
      paymentProvider: PaymentProvider,
    ) {
      // Setup hidden values.
      this.itineraryId = itineraryId
      this.bookingSessionId = bookingSessionId

      // setup pieces that can be standardized using the fields model.
      setupCreditCardTypes(fieldModel)

      // Setup credit card fields.
      setupCardNumberField(fieldModel, paymentProvider)
      setupExpiryField(fieldModel, paymentProvider)
      setupCvvField(fieldModel, paymentProvider)
      setupScanButton()
    }

    // The getters read the inputs live, so they return whatever is typed now, whether or not it
    // passed validation.
    val creditCardCvv: String get() = findViewById<TextInputEditText>(ViewIds.creditcard_cvv_input).text.toString()

    // Returns the first two characters only if they parse as an integer, so "07/2" gives "07",
    // while "1" and "ab/12" give "".
    val creditCardExpDateMonth: String get() {
      val date = findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).text.toString()
      if (date.length < 2) return ""

      val month = date.substring(0, 2)
      try {
        month.toInt()
      } catch (e: NumberFormatException) {
        return ""
      }

      return month
    }

    // Only a complete five-character entry yields a year. The two digits after the slash are added
    // to 2000, so "07/27" gives "2027". Shorter or non-numeric entries give "".
    val creditCardExpDateYear: String get() {
      val date = findViewById<TextInputEditText>(ViewIds.creditcard_exp_date_input).text.toString()
      if (date.length != 5) return ""

      val yearLong = date.substring(3, 5)
      val century = 2000

      try {
        return (yearLong.toInt() + century).toString()
      } catch (e: NumberFormatException) {
        return ""
      }
    }

    val creditCardNumber: String get() = findViewById<TextInputEditText>(ViewIds.creditcard_number_input).text.toString()

    // Uses the same type string that setCreditCardIcon maps to an icon, computed from the current
    // number.
    val creditCardType: String get() = validation.cardType(creditCardNumber)


    // Returns the shared instance, whose allowed types were set in bindFields.
    val creditCardValidation: CardValidator
      get() = validation

    companion object {
      // Request code used when starting the card scanner.
      private const val SCAN_CARD_REQUEST_CODE = 9000
    }
  }
