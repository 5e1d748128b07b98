package com.dalratro.dalratro.booking

import android.app.Activity
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking_native.ui.OrderCompleteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.Duration

/** The payment screen's answers to the booking status and to the booking's errors. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    private fun price(s: String) = s.replace(Regex("[^0-9.]"), "").toBigDecimal()

    @Test
    fun declinedCardFailsTheTripAndBackReturnsToTheForm() {
        val server = BookingFlow.start()
        try {
            val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail"))
            BookingFlow.fillForm(booking, card = "4000000000000002")
            BookingFlow.choose(booking.window.decorView, "Purchase")
            val payment = BookingFlow.pay(booking)

            // The trip and the trip protection bought with it are listed.
            val items = BookingFlow.shownTexts(payment.findViewById(R.id.items_container))
            assertTrue(items.contains("NorthRail - New York to Boston") && items.contains("Trip protection"))

            // book, then book/status: processing (polled again), then declined (402).
            val back = payment.findViewById<View>(R.id.payment_processing_back)
            TestBackend.waitUntil(15_000) { back.visibility == View.VISIBLE }
            assertTrue(BookingFlow.shownTexts(payment.findViewById(R.id.items_container)).contains("Your card was declined. Please use another card."))
            assertEquals(View.VISIBLE, payment.findViewById<View>(R.id.paymentprocessing_chiku_sad).visibility)
            assertEquals(null, shadowOf(payment).peekNextStartedActivity())

            // Back goes to the booking form (no "back to search" result).
            back.performClick()
            assertTrue(payment.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).resultCode)
        } finally {
            server.stop()
        }
    }

    @Test
    fun priceChangedSinceTheLiveCheckReloadsTheFormWithTheNewPrice() {
        val server = BookingFlow.start()
        try {
            val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail", depart = 10))
            val before = price(BookingFlow.text(booking, R.id.totalPrice))
            BookingFlow.fillForm(booking)
            BookingFlow.choose(booking.window.decorView, "Decline")

            // The fare rises between the live check and the booking (departure now close).
            server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(8)))
            val payment = BookingFlow.pay(booking)
            val back = payment.findViewById<View>(R.id.payment_processing_back)
            TestBackend.waitUntil(15_000) { back.visibility == View.VISIBLE }
            assertTrue(BookingFlow.shownTexts(payment.findViewById(R.id.items_container)).contains("The price changed"))

            // Back hands the changed trip to the form (result 3102), which reloads with the new price.
            back.performClick()
            assertEquals(3102, shadowOf(payment).resultCode)
            shadowOf(booking).receiveResult(payment.intent, 3102, shadowOf(payment).resultIntent)
            val overlay = booking.findViewById<View>(R.id.main_progress_overlay)
            TestBackend.waitUntil(15_000) { overlay.visibility == View.GONE }
            val after = price(BookingFlow.text(booking, R.id.totalPrice))
            assertTrue("$before -> $after", after > before)
            assertEquals("Dana", booking.findViewById<View>(R.id.generalForm).findViewWithTag<View>("primaryPassengerSection.primaryPassengerFirstName")
                .findViewById<android.widget.EditText>(R.id.inputField).text.toString())

            // Booking again at the new price goes through.
            val again = BookingFlow.pay(booking)
            TestBackend.waitUntil(20_000) { shadowOf(again).peekNextStartedActivity() != null }
            assertEquals(OrderCompleteActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
            assertFalse(again.findViewById<View>(R.id.payment_processing_back).isShown)
        } finally {
            server.stop()
        }
    }

    @Test
    fun cardIsEncryptedForThePaymentProviderOfNewerForms() {
        // Form version 2.4.0 names the provider whose card fields are encrypted on the device.
        System.setProperty("stubs.server.formVersion", "2.4.0")
        val server = BookingFlow.start()
        try {
            val booking = BookingFlow.bookingForm(BookingFlow.summary("New York, NY, USA", "Boston, MA, USA", "NorthRail"))
            BookingFlow.fillForm(booking)
            BookingFlow.choose(booking.window.decorView, "Decline")
            val payment = BookingFlow.pay(booking)
            assertEquals("2.4.0", payment.intent.getStringExtra("form_version"))
            val submission = payment.intent.getStringExtra("formSubmission")!!
            assertTrue(submission.contains("encryptedCardNumber") && submission.contains("cse-standin\$"))
            assertFalse(submission.contains("4111111111111111"))
            TestBackend.waitUntil(20_000) { shadowOf(payment).peekNextStartedActivity() != null }
            assertEquals(OrderCompleteActivity::class.java.name, shadowOf(payment).nextStartedActivity.component?.className)
        } finally {
            server.stop()
            System.clearProperty("stubs.server.formVersion")
        }
    }
}
