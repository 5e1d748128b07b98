package com.dalratro.dalratro.booking

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.squareup.picasso.PicassoProvider
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.booking_native.ui.PaymentProcessingActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import stubs.server.ApiServer
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Drives the app from the launcher through the results screen to the trip summary, as a user does. */
object BookingFlow {

    /**
     * The replacement server, plus what the platform does at process start for the app's merged
     * manifest: Picasso's initialising provider (from its AAR), which Robolectric leaves uncreated.
     */
    fun start(): ApiServer {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dalratro.dalratro.com.squareup.picasso")
        return TestBackend.start()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun shownText(root: View, text: String): List<TextView> =
        views(root).filterIsInstance<TextView>().filter { it.text.toString() == text && it.isShown }

    private fun pickPlace(search: SearchActivityKt, fieldId: Int, query: String, pick: String) {
        search.findViewById<View>(fieldId).performClick()
        idle()
        val list = search.findViewById<RecyclerView>(R.id.places_list)
        search.findViewById<EditText>(R.id.places_input).setText(query)
        TestBackend.waitUntil { shownText(list, pick).isNotEmpty() }
        (shownText(list, pick).first().parent as View).performClick()
        val shown = if (fieldId == R.id.search_origin_view) R.id.search_origin_text else R.id.search_destination_text
        TestBackend.waitUntil { search.findViewById<TextView>(shown).text.toString() == pick.substringBefore(",") }
    }

    private fun daysAhead(days: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DATE, days) }

    /** Launcher search, then the results screen it opens, once its fetches are back. */
    fun results(from: String, to: String, depart: Int = 10, ret: Int? = null): QuariDexActivity {
        val search = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
        val home = search.findViewById<View>(R.id.home_container)
        TestBackend.waitUntil { home.visibility == View.VISIBLE && home.alpha == 1f }
        pickPlace(search, R.id.search_origin_view, from.substringBefore(","), from)
        pickPlace(search, R.id.search_destination_view, to.substringBefore(","), to)
        search.setDepartDateFromCalendar(daysAhead(depart))
        if (ret != null) search.setReturnDateFromCalendar(daysAhead(ret))
        search.findViewById<View>(R.id.search_button).performClick()
        TestBackend.waitUntil { shadowOf(search).peekNextStartedActivity() != null }
        val results = Robolectric.buildActivity(QuariDexActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
        TestBackend.waitUntil(20_000) { results.loadingCount == 0 }
        idle()
        return results
    }

    /** The trip rows' views in list order. */
    fun tripRow(results: Activity, carrier: String): View {
        val list = results.findViewById<RecyclerView>(R.id.rvQuariDex)
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            idle()
            val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: continue
            if (row.findViewById<View>(R.id.quaridex_price) != null && shownText(row, carrier).isNotEmpty()) return row
        }
        throw AssertionError("no trip of $carrier")
    }

    /** Taps the first trip of [carrier]; the live check settles and the screen opens the next one. */
    fun choose(results: Activity, carrier: String): Intent {
        tripRow(results, carrier).performClick()
        idle()
        TestBackend.waitUntil(20_000) { shadowOf(results).peekNextStartedActivity() != null }
        return shadowOf(results).nextStartedActivity
    }

    /** Types into the form field whose view carries the field id as its tag, then leaves it. */
    fun type(form: View, fieldId: String, text: String) {
        val field = form.findViewWithTag<View>(fieldId) ?: throw AssertionError("no field $fieldId")
        val input = field.findViewById<EditText>(R.id.inputField)
        input.requestFocus()
        input.setText(text)
        input.clearFocus()
        idle()
    }

    /** Types key by key into a field, as a user does, then leaves it. */
    fun typeInto(input: EditText, text: String) {
        input.requestFocus()
        for (c in text) input.text.append(c)
        input.clearFocus()
        idle()
    }

    /** Taps the radio button of an option (tagged with the option's id). */
    fun choose(form: View, optionId: String) {
        (form.findViewWithTag<View>(optionId) ?: throw AssertionError("no option $optionId")).performClick()
        idle()
    }

    /** Waits [millis] of app time (main looper and background work), with no condition to meet. */
    fun settle(millis: Long) {
        try { TestBackend.waitUntil(millis) { false } } catch (e: AssertionError) { }
    }

    /**
     * Launcher search, a trip of [carrier] chosen on the results screen (and, for a round trip, a
     * return of [returnCarrier] on the return results screen it opens), then the trip summary that
     * the results screen starts, once its first checks are back.
     */
    fun summary(from: String, to: String, carrier: String, depart: Int = 10, ret: Int? = null, returnCarrier: String = carrier): TripSummaryActivity {
        val results = results(from, to, depart, ret)
        var next = choose(results, carrier)
        if (ret != null) {
            assertEquals(QuariDexActivity::class.java.name, next.component?.className)
            val returns = Robolectric.buildActivity(QuariDexActivity::class.java, next).setup().get()
            TestBackend.waitUntil(20_000) { returns.loadingCount == 0 }
            next = choose(returns, returnCarrier)
        }
        assertEquals(TripSummaryActivity::class.java.name, next.component?.className)
        val summary = Robolectric.buildActivity(TripSummaryActivity::class.java, next).setup().get()
        settle(1000)
        return summary
    }

    /** The summary's book button, then the booking form it opens, once the form is built. */
    fun bookingForm(summary: TripSummaryActivity): NativeBookingActivity {
        summary.findViewById<View>(R.id.tripsummary_book_button).performClick()
        idle()
        val intent = shadowOf(summary).nextStartedActivity
        assertEquals(NativeBookingActivity::class.java.name, intent.component?.className)
        val booking = Robolectric.buildActivity(NativeBookingActivity::class.java, intent).setup().get()
        val overlay = booking.findViewById<View>(R.id.main_progress_overlay)
        TestBackend.waitUntil(15_000) { overlay.visibility == View.GONE }
        return booking
    }

    /** Fills the booking form for one traveller as a user does, with the given card number. */
    fun fillForm(booking: Activity, card: String = "4111111111111111", email: String = "dana@example.com") {
        val form = booking.findViewById<View>(R.id.generalForm)
        type(form, "primaryPassengerSection.primaryPassengerFirstName", "Dana")
        type(form, "primaryPassengerSection.primaryPassengerLastName", "Miles")
        type(form, "email", email)
        type(form, "confirmEmail", email)
        type(form, "firstName", "Dana")
        type(form, "lastName", "Miles")
        type(form, "address1", "1 Main St")
        type(form, "city", "Boston")
        type(form, "zip", "02110")
        typeInto(booking.findViewById(R.id.creditcard_number_input), card)
        typeInto(booking.findViewById(R.id.creditcard_exp_date_input), "1230")
        typeInto(booking.findViewById(R.id.creditcard_cvv_input), "123")
        choose(booking.window.decorView, "eticket")
    }

    /** The booking form's Book button, then the payment screen it opens. */
    fun pay(booking: Activity): PaymentProcessingActivity {
        booking.findViewById<View>(R.id.bookButtonContainer).performClick()
        TestBackend.waitUntil(15_000) { shadowOf(booking).peekNextStartedActivity() != null }
        val intent = shadowOf(booking).nextStartedActivity
        assertEquals(PaymentProcessingActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PaymentProcessingActivity::class.java, intent).setup().get()
    }

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** Every shown text under [root], joined, to look for what a user reads. */
    fun shownTexts(root: View): String =
        views(root).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.toString() }
}
