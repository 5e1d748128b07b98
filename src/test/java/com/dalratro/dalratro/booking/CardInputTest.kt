/*
 * Tests the card section of the booking form. The number field keeps digits only and picks a brand
 * icon, and the expiry field puts in and takes out its slash. A number failing its check is caught
 * when Book is pressed, and a scan through card.io fills all three card fields. The server's form
 * validation then decides whether payment may start. Each Book press is judged against the
 * activities started so far, so the scan must be taken off both started-activity queues before the
 * check that nothing else has started.
 */
package com.dalratro.dalratro.booking

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity
import com.google.android.material.textfield.TextInputLayout
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The card fields (type icon, formatting, checks, scanning) and the server's validation of the form. */
// card.io's classes are instrumented (robolectric.properties), or the JVM cannot load CreditCard.
class CardInputTest : WithServer() {

    @Test
    fun cardFieldsScanningAndTheServersValidation() {
        val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail"))
        // The number is typed with a dash and a space to show that the field keeps digits only.
        BookingFlow.fillForm(booking, card = "3782-8224 6310005")
        BookingFlow.option(booking.window.decorView, "Decline")
        val number = booking.findViewById<EditText>(R.id.creditcard_number_input)
        val expiry = booking.findViewById<EditText>(R.id.creditcard_exp_date_input)
        val book = booking.findViewById<View>(R.id.bookButtonContainer)
        // Reads the resource id the icon's drawable was created from, so the brand icon can be
        // compared as an R.drawable id.
        fun icon() = shadowOf(booking.findViewById<ImageView>(R.id.creditcard_icon).drawable).createdFromResId

        // Digits only, the card type's icon, and MM/YY with its slash put in and taken out while typing.
        assertEquals("378282246310005", number.text.toString())
        assertEquals(R.drawable.w_bm_ic_cc_amex, icon())
        assertEquals("12/30", expiry.text.toString())
        // Deleting indices 3 to 5 of 12/30 removes 30 and leaves 12/; the formatter then drops the
        // trailing slash, giving 12.
        expiry.text.delete(3, 5)
        assertEquals("12", expiry.text.toString())

        // A number that fails the check is flagged when Book is pressed, before anything is sent.
        BookingFlow.typeInto(number, "4111111111111112")
        assertEquals(R.drawable.w_bm_ic_cc_invalid, icon())
        // The error is asserted right after the click with no wait, so the client check sets it
        // before any request.
        book.performClick()
        assertEquals("Please enter a valid card number", booking.findViewById<TextInputLayout>(R.id.creditcard_number).error.toString())

        // Scanning: the camera opens card.io; the card it reads fills the card fields.
        booking.findViewById<View>(R.id.creditcard_camera).performClick()
        val scan = shadowOf(booking).nextStartedActivityForResult
        // This also takes the scan off the plain started-activity queue, which must be empty for
        // the check after the server's phone error.
        assertEquals(scan.intent, shadowOf(booking).nextStartedActivity)
        assertEquals(CardIOActivity::class.java.name to 9000, scan.intent.component?.className to scan.requestCode)
        // Month 11 and year 2031 should show as 11/31 in the expiry field.
        val card = CreditCard("4111111111111111", 11, 2031, "456", null, null)
        shadowOf(booking).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card))
        // Lets the main looper process the scan result before the fields are read.
        TestBackend.idle()
        assertEquals(listOf("4111111111111111", "11/31", "456"), listOf(number, expiry, booking.findViewById(R.id.creditcard_cvv_input)).map { it.text.toString() })
        assertEquals(R.drawable.w_bm_ic_cc_visa, icon())

        // book/form/validate: the phone number has letters; the server's message is put on its field.
        val form = booking.findViewById<View>(R.id.generalForm)
        // With a card that now passes the client checks, Book reaches the server's validation.
        BookingFlow.type(form, "phone", "555-CALL")
        book.performClick()
        val phone = form.findViewWithTag<TextInputLayout>("phone")
        TestBackend.waitUntil { phone.isErrorEnabled }
        assertEquals("Use digits only.", phone.error.toString())
        // No payment activity was started after the server's error.
        assertEquals(null, shadowOf(booking).peekNextStartedActivity())

        // Corrected, the form is valid and payment starts with the form's submission.
        BookingFlow.type(form, "phone", "5551234567")
        book.performClick()
        // Payment starts only once the server accepts the form, so the test waits for a started
        // activity.
        TestBackend.waitUntil { shadowOf(booking).peekNextStartedActivity() != null }
        val payment = shadowOf(booking).nextStartedActivityForResult
        assertEquals(PaymentProcessingActivity::class.java.name to 1024, payment.intent.component?.className to payment.requestCode)
        assertEquals(1 to "CREDIT_CARD", payment.intent.getIntExtra("passengers", 0) to payment.intent.getStringExtra("payment_type"))
        // The submission carries the scanned number as plain digits.
        assertTrue(payment.intent.getStringExtra("formSubmission")!!.contains("4111111111111111"))
    }
}
