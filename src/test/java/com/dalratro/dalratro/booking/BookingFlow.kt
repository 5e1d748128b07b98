/*
 * Helpers that walk the app's screens as a user would, each ending with the main looper run far
 * enough for the next step. A screen is handed on by taking the intent the current activity
 * started and building the target activity from it, so the summary, booking form and payment
 * screens keep their real extras. Fields are typed character by character between focus and blur,
 * so text watchers and focus listeners fire as on a device. This package's WithServer also sets up
 * Picasso's provider and clears process-wide state after each test.
 */
package com.dalratro.dalratro.booking

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity
import com.dalratro.dalratro.model.booking.OptionsModel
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

/**
 * Each test with a new replacement server; after it, without the process-wide state this test's app
 * leaves behind (in one process there is one app), for later tests that start no server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class WithServer {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        // Uses BookingFlow.start rather than TestBackend.start, so image loading finds its
        // provider.
        server = BookingFlow.start()
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared after the server stops, so later tests without a server get no database or
        // view-model factory left by this app.
        TestBackend.resetProcessState()
    }
}

/** Drives the app from the results screen through the trip summary to booking, as a user does. */
object BookingFlow {

    /** The replacement server, and Picasso's provider, which the platform creates from Picasso's manifest. */
    fun start(): ApiServer {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dalratro.dalratro.com.squareup.picasso")
        return TestBackend.start()
    }

    /** The screen [from] started, which must be a [cls], opened with the intent it fired. */
    fun <T : Activity> opened(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent, so each started screen is opened only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Waits [millis] of app time (main looper and background work). */
    fun settle(millis: Long) {
        // The condition never holds, so waitUntil runs until its wall-clock deadline, and its
        // timeout error, the expected end, is swallowed; meanwhile looper time advances 100 ms
        // each round.
        try { TestBackend.waitUntil(millis) { false } } catch (e: AssertionError) { }
    }

    /** Taps the first trip of [carrier]; after the live check the results screen starts the next screen. */
    fun choose(results: Activity, carrier: String, next: Boolean = true): Intent? {
        val list = results.findViewById<RecyclerView>(R.id.rvQuariDex)
        // RecyclerView binds only rows near the viewport, so each position is scrolled to first;
        // firstNotNullOf returns the first bound row with a price view showing the carrier, and
        // throws if none does.
        val row = (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { it.findViewById<View>(R.id.quaridex_price) != null && shownText(it, carrier).isNotEmpty() }
        }
        row.performClick()
        // Waits up to 20 s for the live check to pass and a screen to start.
        TestBackend.waitUntil(20_000) { shadowOf(results).peekNextStartedActivity() != null }
        // With next false, the intent stays queued for a later opened call.
        return if (next) shadowOf(results).nextStartedActivity else null
    }

    /** Launcher search, a trip of [carrier] (and a return), then the summary. */
    fun summary(from: String, to: String, carrier: String, depart: Int = 10, ret: Int? = null): TripSummaryActivity {
        var results = search(from, to, depart, ret)
        // A return means two picks: the outbound opens a second results screen, which must finish
        // loading before the return is chosen.
        if (ret != null) {
            choose(results, carrier, next = false)
            results = opened(results, QuariDexActivity::class.java)
            TestBackend.waitUntil { results.loadingCount == 0 }
        }
        choose(results, carrier, next = false)
        return opened(results, TripSummaryActivity::class.java).also { settle(1000) }
    }

    /** The summary's book button, then the booking form it opens, once built. */
    fun bookingForm(summary: TripSummaryActivity): NativeBookingActivity {
        summary.findViewById<View>(R.id.tripsummary_book_button).performClick()
        val booking = opened(summary, NativeBookingActivity::class.java)
        val overlay = booking.findViewById<View>(R.id.main_progress_overlay)
        TestBackend.waitUntil { overlay.visibility == View.GONE }
        return booking
    }

    /** Focuses a field, types [text] key by key in place of its value, then leaves it. */
    fun typeInto(input: EditText, text: String) {
        input.requestFocus()
        // Cleared first, so the typed text replaces any prefilled value.
        input.text.clear()
        // One append per character fires text watchers on each keystroke; for example, a
        // three-digit CVV arrives as three edits.
        for (c in text) input.text.append(c)
        input.clearFocus()
        idle()
    }

    /** The same for the form field tagged with [fieldId]. */
    fun type(form: View, fieldId: String, text: String) = typeInto(form.findViewWithTag<View>(fieldId).findViewById(R.id.inputField), text)

    /**
     * Entries as shown: an OptionsModel's name, otherwise its toString; select uses these to map a
     * visible name to its position.
     */
    fun names(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).let { i -> if (i is OptionsModel) i.name else i.toString() } }

    /** Picks the spinner entry shown as [name]; the selection reaches the listener after the next layout pass. */
    fun select(form: View, id: String, name: String) {
        val spinner = form.findViewWithTag<Spinner>(id)
        spinner.setSelection(names(spinner).indexOf(name))
        // Uses settle, not idle, because the listener hears of the selection only after a layout
        // pass.
        settle(300)
    }

    /** Taps the radio button of an option (tagged with the option's id). */
    fun option(form: View, optionId: String) {
        form.findViewWithTag<View>(optionId).performClick()
        idle()
    }

    /** Fills the form for one traveller, with the given card. */
    fun fillForm(booking: Activity, card: String = "4111111111111111") {
        val form = booking.findViewById<View>(R.id.generalForm)
        // Dotted tags name fields inside a form section; plain tags name top-level fields.
        for ((id, value) in listOf("primaryPassengerSection.primaryPassengerFirstName" to "Dana", "primaryPassengerSection.primaryPassengerLastName" to "Miles",
                "email" to "dana@example.com", "confirmEmail" to "dana@example.com", "address1" to "1 Main St", "city" to "Boston", "zip" to "02110")) {
            type(form, id, value)
        }
        fillCard(booking, card)
        // E-ticket delivery is picked last; the chain test expects source 2 for it.
        option(booking.window.decorView, "eticket")
    }

    fun fillCard(booking: Activity, card: String = "4111111111111111") {
        for ((id, value) in listOf(R.id.creditcard_number_input to card, R.id.creditcard_exp_date_input to "1230", R.id.creditcard_cvv_input to "123")) {
            typeInto(booking.findViewById(id), value)
        }
    }

    /** The form's Book button, then the payment screen it opens. */
    fun pay(booking: Activity): PaymentProcessingActivity {
        booking.findViewById<View>(R.id.bookButtonContainer).performClick()
        // Waits until some screen has been started, then requires it to be the payment screen.
        TestBackend.waitUntil { shadowOf(booking).peekNextStartedActivity() != null }
        return opened(booking, PaymentProcessingActivity::class.java)
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /**
     * Keeps digits and dots only, so "$1,234.50" becomes 1234.50; text without digits throws.
     */
    fun price(s: String) = s.replace(Regex("[^0-9.]"), "").toBigDecimal()

    /** Every shown text under [root], one a line. */
    fun shownTexts(root: View): String =
        com.dalratro.dalratro.results.views(root).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.toString() }

    fun assertShows(root: View, vararg texts: String) {
        val shown = shownTexts(root)
        // Matched against the joined text, so a phrase split over two views fails, while part of a
        // longer text passes.
        for (text in texts) assertTrue("shows $text", shown.contains(text))
    }
}
