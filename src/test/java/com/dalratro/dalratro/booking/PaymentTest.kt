/*
 * Takes a filled booking form through payment and checks what the payment screen does with each
 * answer from the test server. The cases are a declined card, Canadian billing with no protection
 * choice, a price rise that sends the booking back to the form, and a newer form version that
 * encrypts the card before submission. form() builds the filled form with a chosen protection
 * answer, and BookingFlow.pay hands it to PaymentProcessingActivity. failed() and completes() wait
 * for that screen's two outcomes. The outcome is steered by the card number, the server's clock
 * and a system property.
 */
package com.dalratro.dalratro.booking

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking.BookingFlow.assertShows
import com.dalratro.dalratro.booking.BookingFlow.price
import com.dalratro.dalratro.booking.BookingFlow.text
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.booking_native.ui.OrderCompleteActivity
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.Duration

/** Payment: the booking status and the booking's errors, and the card handed to the payment provider. */
class PaymentTest : WithServer() {

    /**
     * insurance is the option label to pick, Purchase or Decline; card replaces the default number
     * when a test needs another outcome.
     */
    private fun form(insurance: String, card: String = "4111111111111111"): NativeBookingActivity {
        val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail"))
        BookingFlow.fillForm(booking, card)
        BookingFlow.option(booking.window.decorView, insurance)
        return booking
    }

    /**
     * A failed payment shows the back control, so its showing is what the wait ends on; it is
     * returned so the caller can press it.
     */
    private fun failed(payment: PaymentProcessingActivity): View {
        val back = payment.findViewById<View>(R.id.payment_processing_back)
        TestBackend.waitUntil { back.visibility == View.VISIBLE }
        return back
    }

    /**
     * Waits for any started activity, then requires it to be the order-complete screen.
     */
    private fun completes(payment: PaymentProcessingActivity) {
        TestBackend.waitUntil { shadowOf(payment).peekNextStartedActivity() != null }
        assertEquals(OrderCompleteActivity::class.java.name, shadowOf(payment).nextStartedActivity.component?.className)
    }

    @Test
    fun declinedCardFailsTheTripAndBackReturnsToTheForm() {
        // This card number leads to the decline asserted below.
        val payment = BookingFlow.pay(form("Purchase", card = "4000000000000002"))
        // The trip and the trip protection bought with it are listed.
        assertShows(payment.findViewById(R.id.items_container), "NorthRail - New York to Boston", "Trip protection")

        // book, then book/status: processing (polled again), then declined (402): back to the form.
        val back = failed(payment)
        assertShows(payment.findViewById(R.id.items_container), "Your card was declined. Please use another card.")
        assertEquals(View.VISIBLE, payment.findViewById<View>(R.id.paymentprocessing_chiku_sad).visibility)
        // Nothing was started, so a decline does not reach the order-complete screen.
        assertEquals(null, shadowOf(payment).peekNextStartedActivity())
        back.performClick()
        assertTrue(payment.isFinishing)
        // A canceled result tells the booking form that payment did not go through.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).resultCode)
    }

    @Test
    fun canadianBillingBooksWithoutATripProtectionChoice() {
        // Real spinner selection is needed for the country and state picks; clearing it in finally
        // keeps a failure from leaving it set.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try {
            val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail"))
            BookingFlow.fillForm(booking)
            // Canadian billing paying in USD: the form offers no trip protection, and none is asked for.
            val form = booking.findViewById<View>(R.id.generalForm)
            BookingFlow.select(form, "country", "Canada")
            BookingFlow.select(form, "state", "Ontario")
            assertEquals(View.GONE, booking.findViewById<View>(R.id.insuranceSection).visibility)
            // With no protection offered and none chosen, payment must still complete.
            completes(BookingFlow.pay(booking))
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }

    @Test
    fun priceChangedSinceTheLiveCheckReloadsTheFormWithTheNewPrice() {
        val booking = form("Decline")
        // Total taken before the clock moves, to compare after the reload.
        val before = price(text(booking, R.id.totalPrice))

        // The fare rises between the live check and the booking (departure now close): 3102.
        server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(8)))
        val payment = BookingFlow.pay(booking)
        failed(payment).performClick()
        // The payment screen finishes with 3102, which is handed back to the form unchanged below.
        assertEquals(3102, shadowOf(payment).resultCode)

        // The form takes the changed trip back, reloads keeping what was typed, and shows the new price.
        shadowOf(booking).receiveResult(payment.intent, 3102, shadowOf(payment).resultIntent)
        val overlay = booking.findViewById<View>(R.id.main_progress_overlay)
        // The overlay hides once the reload has finished, and only then are the price and fields
        // read.
        TestBackend.waitUntil { overlay.visibility == View.GONE }
        assertTrue(price(text(booking, R.id.totalPrice)) > before)
        assertEquals("Dana", booking.findViewById<View>(R.id.generalForm).findViewWithTag<View>("primaryPassengerSection.primaryPassengerFirstName")
            .findViewById<EditText>(R.id.inputField).text.toString())
        // Booking again at the new price goes through.
        completes(BookingFlow.pay(booking))
    }

    @Test
    fun cardIsEncryptedForThePaymentProviderOfNewerForms() {
        // Form version 2.4.0 names the provider whose card fields are encrypted on the device.
        System.setProperty("stubs.server.formVersion", "2.4.0")
        try {
            val payment = BookingFlow.pay(form("Decline"))
            assertEquals("2.4.0", payment.intent.getStringExtra("form_version"))
            val submission = payment.intent.getStringExtra("formSubmission")!!
            // The submission names an encrypted number field and carries the encrypted value, and
            // the plain number below must be absent.
            assertTrue(submission.contains("encryptedCardNumber") && submission.contains("cse-standin\$"))
            assertFalse(submission.contains("4111111111111111"))
            // Encrypting the card still lets payment complete.
            completes(payment)
        } finally {
            System.clearProperty("stubs.server.formVersion")
        }
    }
}
