/*
 * Shows a single web page in a WebView below a toolbar with a page title and a back button. The
 * launching intent supplies the title and the URL. They are read before the toolbar is built so
 * the title is ready, and the page loads once, in onCreate, after the WebView is configured.
 */
package com.dalratro.dalratro.profile.ui

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalratro.dalratro.R
import app.base.BaseDrawerActivity
import kotlinx.android.synthetic.main.activity_simple_webview.*

class SimpleWebViewActivity : BaseDrawerActivity() {
    private var pageTitle: String? = null
    private var pageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_webview)

        readIntentExtras()
        setupToolbar()
        setupWebView()
    }

    private fun readIntentExtras() {
        // The defaults apply only when a key is missing. If the intent has no extras at all, both
        // fields stay null and no page loads.
        pageTitle = intent.extras?.getString("title", "Roadstar")
        pageUrl = intent.extras?.getString("url", "https://www.roadstar.example/about-us")
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        txt_title_page.text = pageTitle

    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupActionBar()
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.setNavigationContentDescription("back")
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupWebView() {
        val webViewSettings = webview.settings
        // JavaScript, DOM storage and the database store are enabled. Pinch zoom works without
        // on-screen zoom buttons, and the page is laid out to fit the screen width.
        webViewSettings.javaScriptEnabled = true
        webViewSettings.builtInZoomControls = true
        webViewSettings.displayZoomControls = false
        webViewSettings.loadWithOverviewMode = true
        webViewSettings.useWideViewPort = true
        webview.settings.domStorageEnabled = true
        webview.settings.databaseEnabled = true

        webview.webChromeClient = WebChromeProgressClient()
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webview.webViewClient = WebViewClient()
        pageUrl?.let {
            webview.loadUrl(it)
        }
    }

    private class WebChromeProgressClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
        }
    }
}
