package com.dalratro.dalratro.booking

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity
import com.google.android.material.textfield.TextInputLayout
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The card fields (type icon, formatting, checks, scanning) and the server's validation of the form. */
// card.io's classes ship without stack map frames (built for Android only); instrumenting them
// makes Robolectric write the frames the JVM's verifier needs.
@Config(instrumentedPackages = ["io.card.payment"])
@RunWith(RobolectricTestRunner::class)
class CardInputTest {

    private fun icon(a: Activity) = shadowOf(a.findViewById<ImageView>(R.id.creditcard_icon).drawable).createdFromResId

    private fun error(a: Activity, id: Int) = a.findViewById<TextInputLayout>(id).let { if (it.isErrorEnabled) it.error?.toString() else null }

    @Test
    fun cardFieldsScanningAndTheServersValidation() {
        val server = BookingFlow.start()
        try {
            val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail"))
            BookingFlow.fillForm(booking, card = "3782-8224 6310005")
            BookingFlow.choose(booking.window.decorView, "Decline")
            val number = booking.findViewById<EditText>(R.id.creditcard_number_input)
            val expiry = booking.findViewById<EditText>(R.id.creditcard_exp_date_input)

            // Digits only, the card type's icon, and MM/YY with its slash put in while typing.
            assertEquals("378282246310005", number.text.toString())
            assertEquals(R.drawable.w_bm_ic_cc_amex, icon(booking))
            assertEquals("12/30", expiry.text.toString())
            expiry.text.delete(3, 5)
            assertEquals("12", expiry.text.toString())

            // A number that fails the check is flagged when Book is pressed, before anything is sent.
            BookingFlow.typeInto(number.also { it.text.clear() }, "4111111111111112")
            assertEquals(R.drawable.w_bm_ic_cc_invalid, icon(booking))
            booking.findViewById<View>(R.id.bookButtonContainer).performClick()
            BookingFlow.idle()
            assertEquals("Please enter a valid card number", error(booking, R.id.creditcard_number))

            // Scanning: the camera opens card.io; its result fills the card fields.
            booking.findViewById<View>(R.id.creditcard_camera).performClick()
            val scan = shadowOf(booking).nextStartedActivityForResult
            assertEquals(scan.intent, shadowOf(booking).nextStartedActivity)
            assertEquals(CardIOActivity::class.java.name, scan.intent.component?.className)
            assertEquals(9000, scan.requestCode)
            val card = CreditCard("4111111111111111", 11, 2031, "456", null, null)
            shadowOf(booking).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card))
            BookingFlow.idle()
            assertEquals("4111111111111111", number.text.toString())
            assertEquals("11/31", expiry.text.toString())
            assertEquals("456", booking.findViewById<EditText>(R.id.creditcard_cvv_input).text.toString())
            assertEquals(R.drawable.w_bm_ic_cc_visa, icon(booking))

            // book/form/validate: the phone number has letters; the server's message is put on its field.
            BookingFlow.type(booking.findViewById(R.id.generalForm), "phone", "555-CALL")
            booking.findViewById<View>(R.id.bookButtonContainer).performClick()
            val phone = booking.findViewById<View>(R.id.generalForm).findViewWithTag<TextInputLayout>("phone")
            TestBackend.waitUntil { phone.isErrorEnabled }
            assertEquals("Use digits only.", phone.error.toString())
            assertEquals(null, shadowOf(booking).peekNextStartedActivity())

            // Corrected, the form is valid and payment starts.
            BookingFlow.type(booking.findViewById(R.id.generalForm), "phone", "5551234567")
            booking.findViewById<View>(R.id.bookButtonContainer).performClick()
            TestBackend.waitUntil { shadowOf(booking).peekNextStartedActivity() != null }
            val payment = shadowOf(booking).nextStartedActivityForResult
            assertEquals(PaymentProcessingActivity::class.java.name, payment.intent.component?.className)
            assertEquals(1024, payment.requestCode)
            assertEquals(1, payment.intent.getIntExtra("passengers", 0))
            assertEquals("CREDIT_CARD", payment.intent.getStringExtra("payment_type"))
            assertTrue(payment.intent.getStringExtra("formSubmission")!!.contains("4111111111111111"))
        } finally {
            server.stop()
        }
    }
}
