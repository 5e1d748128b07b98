package com.dalratro.dalratro.booking

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.results.search
import com.dalratro.dalratro.results.shownText
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/** Each test with a new replacement server. */
@RunWith(RobolectricTestRunner::class)
abstract class WithServer {
    lateinit var server: ApiServer

    @Before
    fun startServer() { server = BookingFlow.start() }

    @After
    fun stopServer() { server.stop() }
}

/** Drives the app from the results screen through the trip summary to booking, as a user does. */
object BookingFlow {

    /** The replacement server, and Picasso's initialising provider, which the platform creates from its AAR's manifest. */
    fun start(): ApiServer {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dalratro.dalratro.com.squareup.picasso")
        return TestBackend.start()
    }

    fun idle() = com.dalratro.dalratro.results.idle()

    /** Waits [millis] of app time (main looper and background work). */
    fun settle(millis: Long) {
        try { TestBackend.waitUntil(millis) { false } } catch (e: AssertionError) { }
    }

    /** Taps the first trip of [carrier] in the results; the live check settles and the screen starts the next one. */
    fun choose(results: Activity, carrier: String): Intent {
        val list = results.findViewById<RecyclerView>(R.id.rvQuariDex)
        val row = (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { it.findViewById<View>(R.id.quaridex_price) != null && shownText(it, carrier).isNotEmpty() }
        }
        row.performClick()
        TestBackend.waitUntil(20_000) { shadowOf(results).peekNextStartedActivity() != null }
        return shadowOf(results).nextStartedActivity
    }

    /** Launcher search, a trip of [carrier] chosen (and its return on the return results), then the summary opened. */
    fun summary(from: String, to: String, carrier: String, depart: Int = 10, ret: Int? = null): TripSummaryActivity {
        var next = choose(search(from, to, depart, ret), carrier)
        if (ret != null) {
            assertEquals(QuariDexActivity::class.java.name, next.component?.className)
            val returns = Robolectric.buildActivity(QuariDexActivity::class.java, next).setup().get()
            TestBackend.waitUntil { returns.loadingCount == 0 }
            next = choose(returns, carrier)
        }
        assertEquals(TripSummaryActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(TripSummaryActivity::class.java, next).setup().get().also { settle(1000) }
    }

    /** The summary's book button, then the booking form it opens, once built. */
    fun bookingForm(summary: TripSummaryActivity): NativeBookingActivity {
        summary.findViewById<View>(R.id.tripsummary_book_button).performClick()
        idle()
        val intent = shadowOf(summary).nextStartedActivity
        assertEquals(NativeBookingActivity::class.java.name, intent.component?.className)
        val booking = Robolectric.buildActivity(NativeBookingActivity::class.java, intent).setup().get()
        val overlay = booking.findViewById<View>(R.id.main_progress_overlay)
        TestBackend.waitUntil { overlay.visibility == View.GONE }
        return booking
    }

    /** Focuses a field, types [text] key by key in place of its value, then leaves it. */
    fun typeInto(input: EditText, text: String) {
        input.requestFocus()
        input.text.clear()
        for (c in text) input.text.append(c)
        input.clearFocus()
        idle()
    }

    /** The same for the form field tagged with [fieldId]. */
    fun type(form: View, fieldId: String, text: String) = typeInto(form.findViewWithTag<View>(fieldId).findViewById(R.id.inputField), text)

    /** Taps the radio button of an option (tagged with the option's id). */
    fun option(form: View, optionId: String) {
        form.findViewWithTag<View>(optionId).performClick()
        idle()
    }

    /** Fills the form for one traveller, with the given card. */
    fun fillForm(booking: Activity, card: String = "4111111111111111") {
        val form = booking.findViewById<View>(R.id.generalForm)
        for ((id, value) in listOf("primaryPassengerSection.primaryPassengerFirstName" to "Dana", "primaryPassengerSection.primaryPassengerLastName" to "Miles",
                "email" to "dana@example.com", "confirmEmail" to "dana@example.com", "address1" to "1 Main St", "city" to "Boston", "zip" to "02110")) {
            type(form, id, value)
        }
        for ((id, value) in listOf(R.id.creditcard_number_input to card, R.id.creditcard_exp_date_input to "1230", R.id.creditcard_cvv_input to "123")) {
            typeInto(booking.findViewById(id), value)
        }
        option(booking.window.decorView, "eticket")
    }

    /** The form's Book button, then the payment screen it opens. */
    fun pay(booking: Activity): PaymentProcessingActivity {
        booking.findViewById<View>(R.id.bookButtonContainer).performClick()
        TestBackend.waitUntil { shadowOf(booking).peekNextStartedActivity() != null }
        val intent = shadowOf(booking).nextStartedActivity
        assertEquals(PaymentProcessingActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PaymentProcessingActivity::class.java, intent).setup().get()
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun price(s: String) = s.replace(Regex("[^0-9.]"), "").toBigDecimal()

    /** Every shown text under [root], one a line. */
    fun shownTexts(root: View): String =
        com.dalratro.dalratro.results.views(root).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.toString() }

    fun assertShows(root: View, vararg texts: String) {
        val shown = shownTexts(root)
        for (text in texts) assertTrue("shows $text", shown.contains(text))
    }
}
