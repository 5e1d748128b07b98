/*
 * Shows one embedded browser page per live-link trip held in the shared Itinerary data, inside a
 * ViewPager. The constructor creates one ItineraryPollingView per trip. instantiateItem inflates
 * the layout, stores its views on that page object, works out which notice cards apply, configures
 * the WebView and loads position 0 at once. loadPage resets a page and loads its trip link by GET
 * or POST, and autofill runs a booking script in a page's WebView. destroy removes the pending
 * retry task from the main-thread handler and cancels polling on every page.
 */
package booking.webview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.dalratro.dalratro.R;
import com.dalratro.dalratro.model.carriers.CarrierModel;
import com.dalratro.dalratro.model.live.CarrierLinkModel;
import com.dalratro.dalratro.model.psearch.MultiTripModel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import dialog.ErrorDialog;
import app.cache.CarrierCache;
import app.cache.CurrencyManager;
import app.cache.Itinerary;
import app.cache.ItineraryData;
import app.refresh.Refreshable;
import app.trips.BookingScripts;
import app.util2.AppLogger;
import app.util2.BuildInfo;
import net.FormEncoder;

public class WebViewPagerAdapter extends PagerAdapter {
    final String tag = WebViewPagerAdapter.class.getSimpleName();
    final AppCompatActivity activity;
    /**
     * Built once in the constructor, so the page count is fixed for the adapter's life, and index
     * i matches trip i in getLiveLinkTrips().
     */
    private final ArrayList<ItineraryPollingView> pages;
    /**
     * Bound to the main looper, so any task posted here runs on the UI thread, where WebView calls
     * must be made.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removed from the handler in destroy; createRetryTask builds runnables of this kind that
     * reload one page.
     */
    Runnable retryTask;

    /**
     * The context is cast to AppCompatActivity, so any other Context throws ClassCastException. If
     * the itinerary data or its trip list is null, pages stays empty and the pager shows no pages.
     */
    public WebViewPagerAdapter(Context context, Refreshable parent) {
        activity = (AppCompatActivity) context;
        pages = new ArrayList<>();
        if (Itinerary.getInstance().getData() != null && Itinerary.getInstance().getData().getLiveLinkTrips() != null) {
            int numberOfLiveLinkTrips = Itinerary.getInstance().getData().getLiveLinkTrips().size();
            for (int i = 0; i < numberOfLiveLinkTrips; i++) {
                pages.add(new ItineraryPollingView(activity, i, parent));
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so identity
        // comparison is enough.
        return object == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is detached; the page object and its stored WebView reference stay in
        // pages.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are 1-based, so position 0 is shown as tab 1.
        return String.format(activity.getString(R.string.booking_browser_tab_title), position + 1);
    }

    /**
     * Each link of the chain data, trip list, trip, result and autofill is checked in turn, and
     * any missing one ends the call. A position of -1 means no page is selected. The later
     * getOp().getData() calls are not checked.
     */
    public void autofill(int position) {
        // Exit early if no position provided.
        if (position == -1) {
            return;
        }

        // Exit early in case of some weirdness.
        if (Itinerary.getInstance().getData() == null) {
            AppLogger.INSTANCE.warn(tag, "Something is very wrong, no itinerary data");
            return;
        }

        // Exit early in case of some weirdness.
        if (Itinerary.getInstance().getData().getLiveLinkTrips() == null || Itinerary.getInstance().getData().getLiveLinkTrips().size() == 0) {
            AppLogger.INSTANCE.warn(tag, "Live link trip array is null");
            return;
        }

        // Exit early if this slot is null
        if (Itinerary.getInstance().getData().getLiveLinkTrips().get(position) == null) {
            AppLogger.INSTANCE.warn(tag, "Live link trip (" + position + ") is null");
            return;
        }

        // Exit early if this result is null
        if (Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult() == null) {
            AppLogger.INSTANCE.warn(tag, "Live link trip (" + position + ") has no results and is null");
            return;
        }

        // Exit early if no autofill defined for this carrier.
        if (Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getAutofill() == null) {
            return;
        }

        String tripID = Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getOp().getData().getTrip_id();
        // The trip id from the trip's op data goes with this page's WebView to the shared booking
        // script.
        BookingScripts.fillAutofill(getWebView(position), tripID);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_webview, container, false);
        container.addView(view);

        // With no pages, the bare inflated view is still returned, so the pager has an object for
        // the position.
        if (pages.isEmpty() || Itinerary.getInstance().getData().getLiveLinkTrips().isEmpty()) {
            return view;
        }

        // Initialize and configure views
        getPage(position).contentLayout = view.findViewById(R.id.webview_overlay_deeplink);
        getPage(position).logoImage = view.findViewById(R.id.bubbleCarrierLogo);
        getPage(position).bottomLayout = view.findViewById(R.id.bubbleGroup);
        getPage(position).titleText = view.findViewById(R.id.title);
        getPage(position).messageText = view.findViewById(R.id.title_message);
        getPage(position).footerText = view.findViewById(R.id.subtitle);
        getPage(position).container = view.findViewById(R.id.webview_overlay);
        getPage(position).progressBar = view.findViewById(R.id.webview_progressbar);
        getPage(position).progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.w_wanderblu), PorterDuff.Mode.SRC_ATOP);

        getPage(position).overlayLayout = view.findViewById(R.id.webview_container);

        // Carrier message overlay
        getPage(position).carrierMessageView = view.findViewById(R.id.carrierMessageView);

        boolean conversionNoticeCard = false;

        // Set loading message
        ItineraryData itinerary = Itinerary.getInstance().getData();
        // Falls back to an empty carrier id when there is no itinerary data.
        String carrierId = itinerary != null ? Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getOp().getData().getCarrier() : "";
        String message = String.format(activity.getResources().getString(R.string.booking_browser_loading_message), CarrierCache.INSTANCE.getCarrierName(carrierId));

        TextView mLoadingTextView = view.findViewById(R.id.message);

        mLoadingTextView.setText(message);

        // Currency converted notice
        CarrierCache carrierCache = CarrierCache.INSTANCE;
        String carrierPrefCurrencyCode = "";
        // The preferred currency is read only for a cached carrier. Otherwise it stays empty and
        // no conversion notice is chosen.
        if (carrierCache.hasCarrier(carrierId)) {
            carrierPrefCurrencyCode = carrierCache.getCarrier(carrierId).getPreferred_currency();
        }

        if (TextUtils.isEmpty(carrierPrefCurrencyCode)) {
            AppLogger.INSTANCE.log(tag, "No pref currency for: " + carrierId);
        }

        // A conversion notice is needed when the carrier has a preferred currency that differs
        // from the active one and the link host does not contain travelhub.example. For example,
        // preferred EUR, active USD and a carrier host give true.
        if (!TextUtils.isEmpty(carrierPrefCurrencyCode) &&
                !carrierPrefCurrencyCode.equals(CurrencyManager.INSTANCE.getActiveCurrency()) &&
                !Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getLink().getHost().contains("travelhub.example")) {
            conversionNoticeCard = true;
        }

        boolean deeplinkWarningCard = false;
        // The deep-link warning applies when no confirmation-detection selector is defined, either
        // because the object is missing or its selector is null, and the host is not
        // travelhub.example.
        if ((Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getConfirmationDetection() == null ||
                Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getConfirmationDetection().getSelector() == null) &&
                !Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getLink().getHost().contains("travelhub.example")
        ) {
            deeplinkWarningCard = true;
        }

        if (conversionNoticeCard) {
            MultiTripModel multiTripModel = Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getOp().getData();

            // The carrier price comes from the pricing map entry for the carrier's preferred
            // currency, while the total is the multi-trip price in the active currency.
            String carrierPrice = CurrencyManager.INSTANCE.formatPriceIn(activity,
                    multiTripModel.getPricing().get(carrierPrefCurrencyCode).getPrice(),
                    carrierPrefCurrencyCode
            );

            String totalPrice = CurrencyManager.INSTANCE.formatPriceIn(activity,
                    multiTripModel.getMultiTripPrice(),
                    CurrencyManager.INSTANCE.getActiveCurrency()
            );

            String carrierName = carrierCache.getCarrierName(multiTripModel.getCarrier());

            getPage(position).carrierMessageView.showConversionNotice(carrierName, carrierPrice, totalPrice);
        }

        if (deeplinkWarningCard) {
            MultiTripModel multiTripModel = Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getOp().getData();

            String carrierName = carrierCache.getCarrierName(multiTripModel.getCarrier());
            boolean hasFlights = multiTripModel.hasFlights();

            getPage(position).carrierMessageView.showCarrierWarning(carrierName, hasFlights);
        }

        // The chosen cards are filled in but hidden here; the two flags go to the
        // PageWebViewClient instead.
        getPage(position).carrierMessageView.hide();

        // The WebView must be stored on the page before any getWebView(position) call below, which
        // reads it back from there.
        setWebView(position, view.findViewById(R.id.webview));
        getWebView(position).getSettings().setJavaScriptEnabled(true);
        getWebView(position).getSettings().setBuiltInZoomControls(true);
        getWebView(position).getSettings().setDisplayZoomControls(false);
        getWebView(position).getSettings().setLoadWithOverviewMode(true);
        getWebView(position).getSettings().setUseWideViewPort(true);
        getWebView(position).getSettings().setDomStorageEnabled(true);
        getWebView(position).getSettings().setDatabaseEnabled(true);

        // This switch is static, so in beta builds it enables debugging for every WebView in the
        // process.
        if (BuildInfo.INSTANCE.isBetaBuild()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Page scripts can reach the page object under the name HTMLOUT; on newer Android versions
        // only its @JavascriptInterface methods are exposed.
        getWebView(position).addJavascriptInterface(getPage(position), "HTMLOUT");
        getWebView(position).setWebChromeClient(new WebChromeClient());
        getWebView(position).setWebViewClient(new PageWebViewClient(this, conversionNoticeCard, deeplinkWarningCard, position));

        // Only the first page loads on creation; other positions stay blank until loadPage is
        // called for them.
        if (position == 0) {
            loadPage(position);
        }

        Log.i(tag, "instantiateItem() [position: " + position + "]");
        return view;
    }

    public ItineraryPollingView getPage(int position) {
        return pages.get(position);
    }

    public ArrayList<ItineraryPollingView> getPages() {
        return pages;
    }

    public android.webkit.WebView getWebView(int position) {
        return getPage(position).webView;
    }

    /**
     * This reloads a page from scratch. It hides the overlay and clears cookies where allowed,
     * plus history and cache, before it validates the position and picks how to load the trip
     * link.
     */
    public void loadPage(int position) {
        // Exit early in case of some weirdness.
        if (position == -1) {
            return;
        }

        // Hide the page content and clear cookies, history and cache
        // before the link is loaded again. The cookies are shared by every page, so they stay
        // while another page has an unfinished checkout loaded.
        getPage(position).overlayLayout.setVisibility(View.GONE);

        // Another page counts as an open checkout when it is unfinished, has a WebView and has
        // loaded a URL. For example, when reloading page 1 of 3 with page 0 finished and page 2
        // unfinished on a URL, the flag is true and cookies are kept.
        boolean otherCheckoutOpen = false;
        for (int i = 0; i < pages.size(); i++) {
            otherCheckoutOpen |= i != position && !getPage(i).isFinished()
                    && getWebView(i) != null && getWebView(i).getUrl() != null;
        }
        if (!otherCheckoutOpen) {
            // CookieManager is process-wide, so clearing here would also log out every other page.
            CookieManager.getInstance().removeAllCookie();
        }
        // WebView's cache is per application, so clearCache(true) also affects the other pages,
        // unlike clearHistory.
        getWebView(position).clearHistory();
        getWebView(position).clearCache(true);

        // This guard runs after the clearing. A position past the end of the trip list, or missing
        // data, loads the fallback home URL and logs the list size when it is known.
        if (Itinerary.getInstance().getData() == null || Itinerary.getInstance().getData().getLiveLinkTrips() == null || position >= Itinerary.getInstance().getData().getLiveLinkTrips().size()) {
            // Something went wrong here...
            getWebView(position).loadUrl("http://www.travelhub.example/");

            AppLogger.INSTANCE.log(tag, "Something went wrong");
            AppLogger.INSTANCE.log(tag, "position: " + position);
            if (Itinerary.getInstance().getData() != null && Itinerary.getInstance().getData().getLiveLinkTrips() != null) {
                AppLogger.INSTANCE.log(tag, "getLiveLinkTrips().size(): " + Itinerary.getInstance().getData().getLiveLinkTrips().size());
            }
            return;
        }

        CarrierLinkModel link = Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getLink();

        // Populate and toggle deep link view
        if (link.isDeeplink()) {
            String carrierCode = Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getOp().getData().getCarrier();
            String carrierName = CarrierCache.INSTANCE.getCarrierName(carrierCode);
            String title;
            String message;

            CarrierModel carrierModel = CarrierCache.INSTANCE.getCarrier(carrierCode);
            if (carrierModel != null) {
                Picasso.get()
                        .load(carrierModel.getCarrierIconURL())
                        .into(getPage(position).logoImage);
            }

            // The carrier's display name replaces the code when one is cached, so the footer and
            // message show the code only as a fallback.
            if (!TextUtils.isEmpty(carrierName)) {
                carrierCode = carrierName;
            }

            // Set text based on trip type
            if (Itinerary.getInstance().getData().getLiveLinkTrips().get(position).getResult().getOp().getData().hasFlights()) {
                title = activity.getResources().getString(R.string.nativebooking_deeplink_transition_flights_title);
                message = activity.getResources().getString(R.string.nativebooking_deeplink_transition_flights_message);
                getPage(position).bottomLayout.setVisibility(View.GONE);
            } else {
                title = activity.getResources().getString(R.string.nativebooking_deeplink_transition_other_title);
                message = String.format(activity.getString(R.string.nativebooking_deeplink_transition_other_message), carrierCode);
                getPage(position).bottomLayout.setVisibility(View.VISIBLE);
            }

            getPage(position).titleText.setText(title);
            getPage(position).messageText.setText(message);
            getPage(position).footerText.setText(carrierCode);
            getPage(position).contentLayout.setVisibility(View.VISIBLE);
        } else {
            getPage(position).container.setVisibility(View.VISIBLE);
        }

        // The literal comes first, so a null method is safe and falls through to the fallback URL,
        // like any method other than GET or POST.
        if ("GET".equals(link.getMethod())) {
            getWebView(position).loadUrl(link.getHref());
        } else if ("POST".equals(link.getMethod())) {
            BuildInfo buildInfo = BuildInfo.INSTANCE;

            String clientToken = BuildInfo.INSTANCE.getClientToken();
            String clientID = buildInfo.getUserAgent();
            String buildID = buildInfo.getBuildVersion();
            String userType = buildInfo.getUserType();
            String userId = buildInfo.getAnonymousUserType();

            // These build a JSON object string with the keys clientId, clientName, buildId, type
            // and username, in that order, from the build info values.
            String clientIdKvString = "\"clientId\": \"" + clientToken + "\"";
            String clientNameKvString = "\"clientName\": \"" + clientID + "\"";
            String buildIdKvString = "\"buildId\": \"" + buildID + "\"";
            String userTypeKvString = "\"type\": \"" + userType + "\"";
            String userIdKvString = "\"username\": \"" + userId + "\"";

            LinkedHashMap<String, String> query = link.getQuery();
            // LinkedHashMap keeps insertion order, so a new pos key is encoded last, while an
            // existing pos keeps its place and only its value is replaced.
            query.put("pos", "{" + clientIdKvString + "," + clientNameKvString + "," + buildIdKvString + "," + userTypeKvString + "," + userIdKvString + "}");

            String encodedString = FormEncoder.encode(query);

            // The form-encoded string is sent as the UTF-8 body of a POST to the link's href.
            getWebView(position).postUrl(link.getHref(), encodedString.getBytes(Charset.forName("UTF-8")));
        } else {
            getWebView(position).loadUrl("http://www.travelhub.example/");
        }
    }

    /**
     * This cancels the pending retry and each page's polling but leaves the WebViews and their
     * views in place.
     */
    public void destroy() {
        handler.removeCallbacks(retryTask);
        for (int i = 0; i < pages.size(); i++) {
            Log.i(tag, "destroyItem() [position: " + i + "]");
            getPage(i).cancelPolling();
        }
    }

    public void setWebView(int position, WebView webView) {
        getPage(position).webView = webView;
    }

    /**
     * The runnable captures the position and reloads that page when run; the caller decides when
     * to post it.
     */
    final Runnable createRetryTask(final int position) {
        return new Runnable() {
            @Override
            public void run() {
                loadPage(position);
            }
        };
    }

    /**
     * Each run builds and shows a new checkout error dialog on the activity.
     */
    final Runnable createErrorTask() {
        return new Runnable() {
            @Override
            public void run() {
                ErrorDialog errorDialog = new ErrorDialog(
                        activity,
                        null,
                        activity.getString(R.string.booking_checkout_error_title),
                        activity.getString(R.string.booking_checkout_error_message),
                        "",
                        8
                );
                errorDialog.show();
            }
        };
    }
}
