package com.dalratro.dalratro.booking

import android.app.AlertDialog
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.booking.ui.BookingBrowserActivity
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import db.TripDatabase
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Carriers booked on their own sites: the summary's book button opens the booking browser, one page a trip.
 * A Robolectric WebView runs no page, so the tests call the WebView's callbacks and the page's HTMLOUT
 * interface as a loaded page would.
 */
@Suppress("DEPRECATION")
class BookingBrowserTest : WithServer() {

    private fun openBrowser(summary: TripSummaryActivity): BookingBrowserActivity {
        summary.findViewById<View>(R.id.tripsummary_book_button).performClick()
        return BookingFlow.opened(summary, BookingBrowserActivity::class.java)
    }

    private fun url(web: WebView) = shadowOf(web).lastLoadedUrl

    @Test
    fun carrierSiteTripIsBookedInTheBrowserAndSavedOnConfirmation() {
        val browser = openBrowser(BookingFlow.summary("Los Angeles, CA, USA", "Las Vegas, NV, USA", "Pacific Line"))
        assertEquals(1, browser.adapter.count)
        val page = browser.adapter.pages[0]
        // A deep link: a transition overlay names the carrier while its page (GET, the live check's link) loads.
        assertEquals(View.VISIBLE, page.contentLayout.visibility)
        assertEquals("You will finish your booking on the Pacific Line website.", page.messageText.text.toString())
        val web = browser.adapter.getWebView(0)
        assertTrue(url(web), url(web).startsWith(server.rootUrl() + "carrier/pacificline/book?") && url(web).contains("extSearchLcTokens=lc_"))

        // Loaded: the page shows, the overlay goes after 2 s, and polling asks the page for its confirmation.
        shadowOf(web).webViewClient.onPageFinished(web, url(web))
        BookingFlow.settle(2500)
        assertEquals(View.VISIBLE, page.overlayLayout.visibility)
        assertEquals(View.GONE, page.contentLayout.visibility)
        // "#confirmation-number", JS-escaped
        assertTrue(url(web), url(web).startsWith("javascript:") && url(web).contains("\\u0023confirmation\\u002dnumber") && url(web).contains("HTMLOUT.confirmationCallback"))

        // The page reports its confirmation: saved once, with the carrier's print-at-home delivery (1).
        page.confirmationCallback("\n PL-7KQ2M9 , PL-7KQ2M9 ")
        TestBackend.idle()
        val saved = TripDatabase(browser).allTrips.single()
        assertEquals("PL-7KQ2M9" to 1, saved.confirmationNumber to saved.tripSource)
        assertEquals("Trip added to My Trips", ShadowToast.getTextOfLatestToast())
        val myTrips = shadowOf(browser).nextStartedActivity
        assertEquals(MyTripsActivity::class.java.name, myTrips.component?.className)
        assertTrue(myTrips.getBooleanExtra("booking_completed", false) && browser.isFinishing)
    }

    @Test
    fun eachTripHasItsPageTicketDeliveryIsReadAndPageErrorsAreShown() {
        val browser = openBrowser(BookingFlow.summary("Los Angeles, CA, USA", "Las Vegas, NV, USA", "Pacific Line", depart = 10, ret = 12))
        assertEquals(2, browser.adapter.count)
        assertEquals("Trip 2", browser.adapter.getPageTitle(1).toString())

        // A page that fails to load shows the error dialog.
        val web = browser.adapter.getWebView(0)
        shadowOf(web).webViewClient.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url(web))
        BookingFlow.settle(1500)
        assertEquals("Page not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title.toString())

        // Opening the next trip's page while this one's checkout is open keeps the carrier's cookies;
        // then back to this trip.
        val pager = browser.findViewById<ViewPager>(R.id.booking_browser_pager)
        CookieManager.getInstance().setCookie(server.rootUrl(), "cart=PL-1")
        pager.currentItem = 1
        assertEquals("cart=PL-1", CookieManager.getInstance().getCookie(server.rootUrl()))
        pager.currentItem = 0

        // Ticket delivery reported with the confirmation: "bcrs" is will-call (3); the next trip's page is
        // shown and loaded; any other method saves as 0; then My Trips.
        browser.adapter.pages[0].ticketDeliveryTypeCallback(" bcrs ", " PL-AAA111 ")
        TestBackend.idle()
        assertEquals(1, browser.findViewById<ViewPager>(R.id.booking_browser_pager).currentItem)
        assertTrue(url(browser.adapter.getWebView(1)).contains("trip_id=LVS%2CLAU%2Cpacificline"))
        browser.adapter.pages[1].ticketDeliveryTypeCallback("unknown", "PL-BBB222")
        TestBackend.idle()
        assertEquals(mapOf("PL-AAA111" to 3, "PL-BBB222" to 0), TripDatabase(browser).allTrips.associate { it.confirmationNumber to it.tripSource })
        assertEquals(MyTripsActivity::class.java.name, shadowOf(browser).nextStartedActivity.component?.className)
    }
}
