/*
 * Reacts to page events in the WebView of one live link trip tab, using the adapter and position
 * it is given. When a page finishes, it shows the carrier message card once, swaps the loading
 * container for the WebView container, and starts polling. It also schedules three delayed
 * main-thread tasks: hiding the deep-link view, retrying autofill and injecting carrier CSS. Load
 * errors go through the adapter's shared handler and retryTask slot, so a new reload or error
 * dialog replaces any one still pending.
 */
package booking.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.autofill.AutofillDefaults;


/**
 * A callback for navigational events in the WebView associated
 * with a live link trip.
 */
class PageWebViewClient extends WebViewClient {
    final boolean conversionNotice;
    final boolean carrierWarning;
    final WebViewPagerAdapter adapter;
    final int position;
    /**
     * Set on the first finished load so the card is shown only once per client. A new client is
     * made each time the tab is instantiated, which resets it.
     */
    boolean overlayShown = false;

    PageWebViewClient(WebViewPagerAdapter adapter, boolean conversionNotice, boolean carrierWarning, int position) {
        super();
        this.adapter = adapter;
        this.conversionNotice = conversionNotice;
        this.carrierWarning = carrierWarning;
        this.position = position;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Show carrier message overlay (only once)
        if (!overlayShown && (conversionNotice || carrierWarning)) {
            adapter.getPage(position).carrierMessageView.show();
            overlayShown = true;
        }

        // contentLayout, which loadPage makes visible for deep links, stays up 2 seconds after the
        // load finishes.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new HideOverlayTask(this), 2000);

        // loadPage shows container (non-deep-link loading) and hides overlayLayout, so this
        // reverses both once content is ready.
        adapter.getPage(position).container.setVisibility(View.GONE);
        adapter.getPage(position).overlayLayout.setVisibility(View.VISIBLE);

        // Retry for contextual autofill
        if (new AutofillDefaults(adapter.activity).isEnabled()) {
            Handler h2 = new Handler(Looper.getMainLooper());
            h2.postDelayed(new RetryLoadTask(this), 1000);
        }

        // Runs after a finished load, whichever autofill setting is active.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new ApplyCarrierCookieTask(this), 100);

        adapter.getPage(position).startPolling();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // -1 is WebViewClient.ERROR_UNKNOWN. With a cache-miss description, the page is reloaded
        // through loadPage after 1 second rather than reported.
        if (errorCode == -1 && description.equals("net::ERR_CACHE_MISS")) {
            if (adapter.retryTask != null) {
                adapter.handler.removeCallbacks(adapter.retryTask);
            }

            adapter.retryTask = adapter.createRetryTask(position);
            adapter.handler.postDelayed(adapter.retryTask, 1000);
        } else {
            if (adapter.retryTask != null) {
                adapter.handler.removeCallbacks(adapter.retryTask);
            }

            // Any other error shows the checkout error dialog after 1 second. A later error before
            // then replaces the pending task.
            adapter.retryTask = adapter.createErrorTask();
            adapter.handler.postDelayed(adapter.retryTask, 1000);
        }
    }
}
