/*
 * Runs one booking form, opened from a trip summary, through a single ordered scenario. It covers
 * checks made when a field is left, the billing name copied from the primary passenger, and
 * country and state choices that show or hide trip protection. It then checks the protection's
 * effect on the total, a server error shown after Book, and typed values filled in again when the
 * form reopens. Each step leaves state the next one needs. The e-mail is set before its
 * confirmation is compared, and the United States is chosen again before protection is bought. The
 * first form is finished before the second opens. Fields are found by tag.
 */
package com.dalratro.dalratro.booking

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking.BookingFlow.names
import com.dalratro.dalratro.booking.BookingFlow.price
import com.dalratro.dalratro.booking.BookingFlow.select
import com.dalratro.dalratro.booking.BookingFlow.text
import com.dalratro.dalratro.booking.BookingFlow.type
import com.dalratro.dalratro.TestBackend
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.*
import org.junit.Test

/** The booking form's field rules, country and state, trip protection, and remembered entries. */
class BookingFormTest : WithServer() {

    /**
     * Reads null whenever the layout's error display is off, which is how the assertions tell a
     * passing field from a failing one.
     */
    private fun error(form: View, id: String) = form.findViewWithTag<TextInputLayout>(id).let { if (it.isErrorEnabled) it.error.toString() else null }

    /**
     * Each tagged field wraps its EditText under the shared inputField id, so the tag picks the
     * field and the id picks the input inside it.
     */
    private fun value(form: View, id: String) = form.findViewWithTag<View>(id).findViewById<EditText>(R.id.inputField).text.toString()

    @Test
    fun fieldRulesCountryAndStateTripProtectionAndRememberedEntries() {
        // Robolectric's own spinner reports a selection at once with no selected view; use the real one.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val summary = BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail")
        // The summary is kept so the same trip can open a second form at the end.
        val booking = BookingFlow.bookingForm(summary)
        val form = booking.findViewById<View>(R.id.generalForm)

        // Checked when the field is left: required, e-mail, confirmation e-mail.
        type(form, "address1", "")
        assertEquals("This field is required", error(form, "address1"))
        // With no top-level domain this fails the e-mail check; the next step adds one and the
        // error is gone.
        type(form, "email", "dana@example")
        assertEquals("Please enter a valid e-mail address", error(form, "email"))
        type(form, "email", "dana@example.com")
        assertEquals(null, error(form, "email"))
        // Confirmation is compared with the e-mail set just before, so this must come after that
        // step.
        type(form, "confirmEmail", "dana@example.org")
        assertEquals("The e-mail addresses do not match", error(form, "confirmEmail"))
        type(form, "confirmEmail", "dana@example.com")
        assertEquals(null, error(form, "confirmEmail"))

        // The primary passenger's name fills the empty billing name.
        type(form, "primaryPassengerSection.primaryPassengerFirstName", "Dana")
        type(form, "primaryPassengerSection.primaryPassengerLastName", "Miles")
        assertEquals("Dana Miles", value(form, "firstName") + " " + value(form, "lastName"))

        // Trip protection is offered for US and Canadian billing in their own currencies (here USD),
        // US territories left out; a country without states has no state field.
        val insurance = booking.findViewById<View>(R.id.insuranceSection)
        // Within the United States the state decides: a state shows protection, a territory hides
        // it.
        select(form, "state", "New York")
        assertEquals(View.VISIBLE, insurance.visibility)
        select(form, "state", "Puerto Rico")
        assertEquals(View.GONE, insurance.visibility)
        // Canada swaps the state list for provinces; protection stays hidden because the price
        // here is in USD.
        select(form, "country", "Canada")
        assertTrue(names(form.findViewWithTag("state")).containsAll(listOf("Ontario", "Quebec")))
        assertEquals(View.GONE, insurance.visibility)
        select(form, "country", "United Kingdom")
        assertEquals(View.GONE, form.findViewWithTag<View>("state").visibility)
        // Back to the United States and a state, so protection is offered again for the purchase
        // steps below.
        select(form, "country", "United States")
        select(form, "state", "Massachusetts")
        assertEquals(View.VISIBLE, insurance.visibility)

        // Buying it adds its price to the total; declining takes it off.
        val total = price(text(booking, R.id.totalPrice))
        BookingFlow.option(booking.window.decorView, "Purchase")
        val protection = price(text(booking, R.id.travel_insurance_price))
        assertTrue(booking.findViewById<View>(R.id.travel_insurance_row).isShown)
        assertEquals(total.add(protection), price(text(booking, R.id.totalPrice)))
        // Both total fields must pick up the added protection price.
        assertEquals(total.add(protection), price(text(booking, R.id.total_price)))
        BookingFlow.option(booking.window.decorView, "Decline")
        assertFalse(booking.findViewById<View>(R.id.travel_insurance_row).isShown)
        assertEquals(total, price(text(booking, R.id.totalPrice)))

        // Book (with a card) with ticket delivery unanswered: that choice shows the server's error.
        BookingFlow.fillCard(booking)
        // The card is filled first so Book passes the client-side card checks and the form reaches
        // the server, which returns the ticket-delivery error.
        booking.findViewById<View>(R.id.bookButtonContainer).performClick()
        // The error view is matched by tag suffix alone; single() fails the test unless exactly
        // one view matches.
        val delivery = com.dalratro.dalratro.results.views(booking.window.decorView).filterIsInstance<TextView>()
            .single { (it.tag as? String)?.endsWith(".ticketDelivery_error_field") == true }
        // The server answers asynchronously, so the test waits until the message is on screen.
        TestBackend.waitUntil { delivery.isShown }
        assertEquals("This field is required.", delivery.text.toString())

        // What was typed is kept and filled in again the next time the form opens.
        booking.finish()
        val again = BookingFlow.bookingForm(summary).findViewById<View>(R.id.generalForm)
        assertEquals(listOf("Dana", "Miles", "dana@example.com"),
            listOf("primaryPassengerSection.primaryPassengerFirstName", "primaryPassengerSection.primaryPassengerLastName", "email").map { value(again, it) })
        // Cleared so the real-spinner setting does not carry over into other tests in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }
}
