package com.dalratro.dalratro.booking

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.OptionsModel
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The booking form's field rules, country and state, trip protection, and remembered entries. */
@RunWith(RobolectricTestRunner::class)
class BookingFormTest {

    private fun price(s: String) = s.replace(Regex("[^0-9.]"), "").toBigDecimal()

    private fun error(form: View, fieldId: String): String? =
        form.findViewWithTag<TextInputLayout>(fieldId).let { if (it.isErrorEnabled) it.error?.toString() else null }

    private fun value(form: View, fieldId: String) =
        form.findViewWithTag<View>(fieldId).findViewById<EditText>(R.id.inputField).text.toString()

    /** Picks the spinner entry shown as [name], as a user does in its drop-down. */
    private fun select(form: View, fieldId: String, name: String) {
        val spinner = form.findViewWithTag<Spinner>(fieldId)
        val index = (0 until spinner.adapter.count).first {
            val item = spinner.adapter.getItem(it)
            (if (item is OptionsModel) item.name else item.toString()) == name
        }
        spinner.setSelection(index)
        // The selection reaches the listener after the next layout pass, as on a device.
        BookingFlow.settle(300)
    }

    private fun stateNames(form: View) = form.findViewWithTag<Spinner>("state").let { s ->
        (0 until s.adapter.count).map { (s.adapter.getItem(it) as OptionsModel).name }
    }

    @Test
    fun fieldRulesCountryAndStateTripProtectionAndRememberedEntries() {
        // Robolectric's own spinner reports a selection at once with no selected view; use the real one.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val server = BookingFlow.start()
        try {
            val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail")
            val booking = BookingFlow.bookingForm(summary)
            val form = booking.findViewById<View>(R.id.generalForm)

            // Checked when the field is left: required, e-mail, confirmation e-mail.
            BookingFlow.type(form, "address1", "")
            assertEquals("This field is required", error(form, "address1"))
            BookingFlow.type(form, "email", "dana@example")
            assertEquals("Please enter a valid e-mail address", error(form, "email"))
            BookingFlow.type(form, "email", "dana@example.com")
            assertEquals(null, error(form, "email"))
            BookingFlow.type(form, "confirmEmail", "dana@example.org")
            assertEquals("The e-mail addresses do not match", error(form, "confirmEmail"))
            BookingFlow.type(form, "confirmEmail", "dana@example.com")
            assertEquals(null, error(form, "confirmEmail"))

            // The primary passenger's name fills the empty billing name.
            BookingFlow.type(form, "primaryPassengerSection.primaryPassengerFirstName", "Dana")
            BookingFlow.type(form, "primaryPassengerSection.primaryPassengerLastName", "Miles")
            assertEquals("Dana", value(form, "firstName"))
            assertEquals("Miles", value(form, "lastName"))

            // Trip protection is offered for US and Canadian billing in their currencies (here USD),
            // US territories left out; a country without states has no state field.
            val insurance = booking.findViewById<View>(R.id.insuranceSection)
            select(form, "state", "New York")
            assertEquals(View.VISIBLE, insurance.visibility)
            select(form, "state", "Puerto Rico")
            assertEquals(View.GONE, insurance.visibility)
            select(form, "country", "Canada")
            assertTrue(stateNames(form).containsAll(listOf("Ontario", "Quebec")))
            assertEquals(View.GONE, insurance.visibility)
            select(form, "country", "United Kingdom")
            assertEquals(View.GONE, form.findViewWithTag<View>("state").visibility)
            assertEquals(View.GONE, insurance.visibility)
            select(form, "country", "United States")
            assertTrue(stateNames(form).contains("Massachusetts"))
            select(form, "state", "Massachusetts")
            assertEquals(View.VISIBLE, insurance.visibility)

            // Buying it adds its price to the total; declining takes it off.
            val total = price(BookingFlow.text(booking, R.id.totalPrice))
            BookingFlow.choose(booking.window.decorView, "Purchase")
            val protection = price(BookingFlow.text(booking, R.id.travel_insurance_price))
            assertTrue(booking.findViewById<View>(R.id.travel_insurance_row).isShown)
            assertEquals(total.add(protection), price(BookingFlow.text(booking, R.id.totalPrice)))
            assertEquals(total.add(protection), price(BookingFlow.text(booking, R.id.total_price)))
            BookingFlow.choose(booking.window.decorView, "Decline")
            assertFalse(booking.findViewById<View>(R.id.travel_insurance_row).isShown)
            assertEquals(total, price(BookingFlow.text(booking, R.id.totalPrice)))

            // What was typed is kept and filled in again the next time the form opens.
            booking.finish()
            val again = BookingFlow.bookingForm(summary).findViewById<View>(R.id.generalForm)
            assertEquals("Dana", value(again, "primaryPassengerSection.primaryPassengerFirstName"))
            assertEquals("Miles", value(again, "primaryPassengerSection.primaryPassengerLastName"))
            assertEquals("dana@example.com", value(again, "email"))
        } finally {
            server.stop()
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }
}
