package com.dalratro.dalratro.booking

import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking.ui.BookingBrowserActivity
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import db.TripDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Trips of carriers booked on their own sites: the summary's book button opens the booking browser,
 * one carrier page per trip. Under Robolectric a WebView runs no page, so the tests call the
 * WebView's callbacks (page finished, error) and the page's HTMLOUT interface as a loaded page would.
 */
@RunWith(RobolectricTestRunner::class)
class BookingBrowserTest {

    private fun openBrowser(summary: TripSummaryActivity): BookingBrowserActivity {
        summary.findViewById<View>(R.id.tripsummary_book_button).performClick()
        BookingFlow.idle()
        val intent = shadowOf(summary).nextStartedActivity
        assertEquals(BookingBrowserActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(BookingBrowserActivity::class.java, intent).setup().get()
    }

    private fun pageFinished(web: WebView) = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

    @Test
    fun carrierSiteTripIsBookedInTheBrowserAndSavedOnConfirmation() {
        val server = BookingFlow.start()
        try {
            val summary = BookingFlow.summary("Los Angeles, CA, USA", "Las Vegas, NV, USA", "Pacific Line")
            val browser = openBrowser(summary)
            assertEquals(1, browser.adapter.count)
            val page = browser.adapter.pages[0]
            // The carrier's site is a deep link: a transition overlay names the carrier while it loads.
            assertEquals(View.VISIBLE, page.contentLayout.visibility)
            assertEquals(View.GONE, page.overlayLayout.visibility)
            assertEquals("Going to the carrier", page.titleText.text.toString())
            assertEquals("You will finish your booking on the Pacific Line website.", page.messageText.text.toString())

            // The carrier's page is loaded (GET) from the live check's link, with its quote token.
            val web = browser.adapter.getWebView(0)
            val url = shadowOf(web).lastLoadedUrl
            assertTrue(url, url.startsWith(server.rootUrl() + "carrier/pacificline/book?") && url.contains("extSearchLcTokens=lc_"))

            // Once the page has loaded it is shown, the overlay goes after 2 s and the confirmation polling asks
            // the page for its confirmation element every second.
            pageFinished(web)
            BookingFlow.settle(2500)
            assertEquals(View.VISIBLE, page.overlayLayout.visibility)
            assertEquals(View.GONE, page.contentLayout.visibility)
            val poll = shadowOf(web).lastLoadedUrl
            assertTrue(poll, poll.startsWith("javascript:") && poll.contains("\\u0023confirmation\\u002dnumber") /* "#confirmation-number", JS-escaped */ && poll.contains("HTMLOUT.confirmationCallback"))

            // The page reports its confirmation: saved once, with the carrier's print-at-home delivery.
            page.confirmationCallback("\n PL-7KQ2M9 , PL-7KQ2M9 ")
            BookingFlow.idle()
            val saved = TripDatabase(browser).allTrips.single()
            assertEquals("PL-7KQ2M9", saved.confirmationNumber)
            assertEquals(1, saved.tripSource)
            assertEquals("Trip added to My Trips", ShadowToast.getTextOfLatestToast())
            val myTrips = shadowOf(browser).nextStartedActivity
            assertEquals(MyTripsActivity::class.java.name, myTrips.component?.className)
            assertTrue(myTrips.getBooleanExtra("booking_completed", false))
            assertTrue(browser.isFinishing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun eachTripHasItsPageTicketDeliveryIsReadAndPageErrorsAreShown() {
        val server = BookingFlow.start()
        try {
            val summary = BookingFlow.summary("Los Angeles, CA, USA", "Las Vegas, NV, USA", "Pacific Line", depart = 10, ret = 12)
            val browser = openBrowser(summary)
            assertEquals(2, browser.adapter.count)
            assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.booking_browser_tabs).visibility)
            assertEquals("Trip 2", browser.adapter.getPageTitle(1).toString())

            // A page that cannot load shows the error dialog; a cache miss is only retried.
            val web = browser.adapter.getWebView(0)
            shadowOf(web).webViewClient.onReceivedError(web, -1, "net::ERR_CACHE_MISS", shadowOf(web).lastLoadedUrl)
            BookingFlow.settle(1500)
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
            shadowOf(web).webViewClient.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).lastLoadedUrl)
            BookingFlow.settle(1500)
            assertEquals("Page not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title.toString())

            // Ticket delivery reported with the confirmation: "bcrs" is will-call (3); the next trip's
            // page is shown and loaded; an unknown method saves as 0; then My Trips.
            browser.adapter.pages[0].ticketDeliveryTypeCallback(" bcrs ", " PL-AAA111 ")
            BookingFlow.idle()
            val pager = browser.findViewById<ViewPager>(R.id.booking_browser_pager)
            assertEquals(1, pager.currentItem)
            assertTrue(shadowOf(browser.adapter.getWebView(1)).lastLoadedUrl.contains("trip_id=LVS%2CLAU%2Cpacificline"))
            browser.adapter.pages[1].ticketDeliveryTypeCallback("unknown", "PL-BBB222")
            BookingFlow.idle()
            val saved = TripDatabase(browser).allTrips.associate { it.confirmationNumber to it.tripSource }
            assertEquals(mapOf("PL-AAA111" to 3, "PL-BBB222" to 0), saved)
            assertEquals(MyTripsActivity::class.java.name, shadowOf(browser).nextStartedActivity.component?.className)
        } finally {
            server.stop()
        }
    }
}
