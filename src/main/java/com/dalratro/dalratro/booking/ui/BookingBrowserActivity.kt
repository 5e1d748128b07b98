/*
 * Shows each trip of the itinerary as a tab with its own WebView page, loading a page only when it
 * is first opened. The adapter builds and owns the WebViews. This screen tracks which pages it has
 * loaded, sends back presses into the current page's history and releases the adapter on destroy.
 * refresh chooses between the next unfinished page and leaving for My Trips.
 */
package com.dalratro.dalratro.booking.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import app.base.BaseDrawerActivity
import app.refresh.Refreshable
import booking.webview.WebViewPagerAdapter
import com.dalratro.dalratro.R
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import com.google.android.material.tabs.TabLayout

/**
 * The booking browser: one page per trip of the itinerary being booked (app.cache.Itinerary),
 * each the carrier's booking site in a WebView (booking.webview.WebViewPagerAdapter). A page
 * reports a confirmation through its HTMLOUT interface, saves the trip to My Trips and then
 * refreshes this screen: the next trip still to book is shown, and once every trip is booked
 * the user is taken to My Trips.
 */
class BookingBrowserActivity : BaseDrawerActivity(), Refreshable {

    /**
     * Readable from outside but assigned only in onCreate.
     */
    lateinit var adapter: WebViewPagerAdapter
        private set
    private lateinit var viewPager: ViewPager
    /**
     * Positions whose page load has already started; onPageSelected consults this set so each page
     * loads once.
     */
    private val loadedPages = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_browser)

        val toolbar = getToolbar()
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.booking_ic_back)
        toolbar.setNavigationContentDescription(R.string.booking_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.booking_browser_title)

        adapter = WebViewPagerAdapter(this, this)
        viewPager = findViewById(R.id.booking_browser_pager)
        // Keeping every page alive stops ViewPager from dropping a WebView mid-booking when the
        // user swipes away. maxOf keeps the limit at 1 with no trips, as ViewPager does not accept
        // less.
        viewPager.offscreenPageLimit = maxOf(1, adapter.count)
        viewPager.adapter = adapter
        // The adapter loads its first page itself when the page is built.
        loadedPages.add(0)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // HashSet.add returns false for a position already present, so revisiting a tab
                // keeps its WebView as it was instead of reloading.
                if (loadedPages.add(position)) {
                    adapter.loadPage(position)
                }
            }
        })

        val tabs = findViewById<TabLayout>(R.id.booking_browser_tabs)
        tabs.setupWithViewPager(viewPager)
        tabs.visibility = if (adapter.count > 1) View.VISIBLE else View.GONE

        findViewById<View>(R.id.booking_browser_empty).visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
    }

    /** Called by a page (possibly off the main thread) once its trip was saved. */
    override fun refresh() {
        // Toasts, paging and starting an activity need the main thread, hence runOnUiThread.
        runOnUiThread {
            // The refresh can arrive after the screen began closing, when showing a toast or
            // starting My Trips would act on a dead activity.
            if (isFinishing || isDestroyed) return@runOnUiThread
            Toast.makeText(this, R.string.booking_browser_trip_saved, Toast.LENGTH_SHORT).show()
            // The lowest unfinished page wins. Pages [done, open, open] show page 1; with none
            // open, -1 sends the user to My Trips.
            val next = adapter.pages.indexOfFirst { !it.isFinished }
            if (next >= 0) {
                viewPager.currentItem = next
            } else {
                val myTrips = Intent(this, MyTripsActivity::class.java)
                myTrips.putExtra("booking_completed", true)
                startActivity(myTrips)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Back first walks the current WebView's own history and closes the screen only when there
        // is none, or no page at all.
        if (adapter.count > 0) {
            val webView = adapter.getWebView(viewPager.currentItem)
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
                return
            }
        }
        finish()
    }

    override fun onDestroy() {
        // Guards against an adapter that was never assigned, where reading it would throw.
        if (::adapter.isInitialized) {
            adapter.destroy()
        }
        super.onDestroy()
    }
}
