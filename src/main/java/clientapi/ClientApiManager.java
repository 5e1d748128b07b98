/*
 * Sends the app's requests to two versioned JSON APIs, here called wapi and tix, and to a ticket
 * host and static file hosts. Each reply becomes a Gson model or a raw string, and network or
 * parse failures return null or false. configureEndpoints picks the base URLs and builds the
 * OkHttpClient before any request runs. The tix and wapi helpers answer a 401 or 500 by
 * re-authenticating once through onAuthenticated and then repeating the call. authenticate posts
 * credentialsJson, which the set*Credentials methods build, and a good login then loads
 * currencies, exchange rates and locality data into caches. All calls block, so they must run off
 * the main thread.
 */
package clientapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dalratro.dalratro.R;
import com.dalratro.dalratro.model.aggregate.PricingResponseModel;
import com.dalratro.dalratro.model.auth.AuthResponseModel;
import com.dalratro.dalratro.model.booking.BookingConfirmationResponseModel;
import com.dalratro.dalratro.model.booking.BookingFormCombinedResponseModel;
import com.dalratro.dalratro.model.booking.BookingFormSubmissionResponseModel;
import com.dalratro.dalratro.model.booking.BookingFormValidationResponseModel;
import com.dalratro.dalratro.model.booking.BookingStatusResponseModel;
import com.dalratro.dalratro.model.carriers.CarrierResponseModel;
import com.dalratro.dalratro.model.cities.CitiesResponseModel;
import com.dalratro.dalratro.model.currency.ExchangeRatesResponseModel;
import com.dalratro.dalratro.model.currency.SupportedResponseModel;
import com.dalratro.dalratro.model.events.TixEventsResponseModel;
import com.dalratro.dalratro.model.events.WapiEventsResponseModel;
import com.dalratro.dalratro.model.live.LinkResponseModel;
import com.dalratro.dalratro.model.locality.LocalityResponseModel;
import com.dalratro.dalratro.model.ping.PingResponseModel;
import com.dalratro.dalratro.model.places.PredictionsResponseModel;
import com.dalratro.dalratro.model.psearch.ItineraryInfoResponseModel;
import com.dalratro.dalratro.model.psearch.PSearchResponseModel;
import com.dalratro.dalratro.model.stations.StationResponseModel;
import com.dalratro.dalratro.model.tix.trips.TicketResponseModel;
import com.dalratro.dalratro.model.tix.trips.TripsCancelCheckResponseModel;
import com.dalratro.dalratro.model.tix.trips.TripsCancelledResponseModel;
import com.dalratro.dalratro.model.tix.trips.TripsGenerateTransitPassResponseModel;
import com.dalratro.dalratro.model.tix.trips.TripsResponseModel;
import com.dalratro.dalratro.model.travelalerts.TravelAlertsResponseModel;
import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel;
import com.dalratro.dalratro.model.userinfo.UserInfoResponseModel;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.cache.CurrencyManager;
import app.cache.AuthCache;
import app.cache.CityCache;
import app.cache.PricingCache;
import app.cache.LocalityManager;
import app.cache.WapiEventTracker;

import app.analytics.AnalyticsManager;

import app.account.AccountManager;
import app.account.CognitoPoolProvider;

import callbacks.AuthCallback;

import prefs.PreferencesProvider;

import config.EnvironmentDefaults;

import api.ExchangeRatesListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppLogger;
import app.util2.BuildInfo;
import app.util2.ContextUtils;

/**
 * An instance holds the current base URLs, the HTTP client, the auth request body and two logging
 * switches, and every request method reads these at call time. The token and session live in the
 * AuthCache singleton, so all instances share them.
 */
public class ClientApiManager {

    /**
     * Media type given to every POST body. OkHttp encodes the JSON string with its utf-8 charset,
     * so non-ASCII text goes out as UTF-8 bytes.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Tag used by the Log and AppLogger calls that reference it. Several other calls pass the
     * literal "ClientAPIManager", with different capitals, so filtering the logs on one of the two
     * tags does not catch both.
     */
    private final String logTag = ClientApiManager.class.getSimpleName();

    /**
     * Keeps the application context instead of the one passed in, so this long-lived manager holds
     * no Activity. It is used for string resources, preferences, locales and network state.
     */
    private final Context context;

    /**
     * JSON body posted to "auth". It stays "{}" until setCredentials, setCredentialsWithCode or
     * setFederatedCredentials replace it. authenticate resets it to the anonymous payload after a
     * plain 401.
     */
    private String credentialsJson = "{}";
    /**
     * Set by configureEndpoints. The wapi and tix bases end with the API version resource
     * appended, so endpoints such as "trips" are joined straight onto them. A non-empty custom
     * override replaces the whole value.
     */
    private String wapiBaseUrl;
    private String tixBaseUrl;
    /**
     * The tix host without the version suffix. getTicket appends a caller-supplied path to it, and
     * no custom override exists for it.
     */
    private String ticketBaseUrl;
    /** Hosts of the static data files (locality.json) and of the endpoint lists. */
    private String staticBaseUrl;
    /**
     * Base for the endpoint-list files read by getWtixEndpoints and getWapiEndpoints. It shares
     * the static_custom_endpoint override with staticBaseUrl.
     */
    private String endpointsBaseUrl;

    /**
     * Both switches are read from preferences at the end of configureEndpoints. They gate
     * logEndpointTime and logJsonParseTime, which log nothing while the switch is off.
     */
    private boolean logResponseTime;
    private boolean logJsonParseTime;

    /**
     * Rebuilt on every configureEndpoints call. Calls already started keep the client they were
     * made with, and later calls use the new one.
     */
    private OkHttpClient httpClient;

    /**
     * configureEndpoints has to run here. Every request method joins a base URL to an endpoint and
     * calls httpClient, and all of these are null until it has run.
     */
    public ClientApiManager(Context context) {
        this.context = context.getApplicationContext();
        configureEndpoints();
    }

    // ====================================== Common methods ======================================

    private String buildCredentialsPayload() {
        // Builds the anonymous login body {"credentials": {app info, "type", "username"}, "meta":
        // {device info}} from build settings rather than a user token. buildLoginJson returns it
        // for any provider outside the four federated ones, so NOT_SET credentials are sent this
        // way, for example after authenticate resets them on a 401.
        JSONObject credentialsObj = appInfoJson();

        try {
            // A JSONException from put is only logged. The object keeps whatever keys went in
            // before the failure, and the payload is still returned and later posted.
            credentialsObj.put("type", BuildInfo.INSTANCE.getCredentialsType());
            credentialsObj.put("username", BuildInfo.INSTANCE.getUsername());
        } catch (JSONException e) {
            AppLogger.INSTANCE.error("ClientAPIManager", "JSONException", e);
        }

        JSONObject payloadObj = new JSONObject();

        try {
            payloadObj.put("credentials", credentialsObj);
            // The same meta block, built at this moment, is also added by buildLoginJson. The
            // string is stored and posted later, so the meta reflects device and analytics state
            // from when credentials were set, not from when auth is posted.
            payloadObj.put("meta", deviceMetaJson());
        } catch (JSONException e) {
            AppLogger.INSTANCE.error("ClientAPIManager", "JSONException", e);
        }

        return payloadObj.toString();

    }

    /**
     * Logs a failed request as five separate warning lines: endpoint, params, HTTP code, HTTP
     * message and exception text. When the exception came before any response, callers pass code 0
     * and an empty message, because their locals still hold their initial values. It is public and
     * static, so code outside this class can log failures in the same shape.
     */
    public static void logRequestFailure(String endpoint, String requestParams, int httpCode, String httpMessage, String body) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("endpoint: ").append(endpoint);
        logBuilder.append("params: ").append(requestParams);
        logBuilder.append("httpCode: ").append(httpCode);
        logBuilder.append("httpMessage: ").append(httpMessage);
        logBuilder.append("body: ").append(body);

        AppLogger.INSTANCE.warn("ClientAPIManager", "endpoint: " + endpoint);
        AppLogger.INSTANCE.warn("ClientAPIManager", "params: " + requestParams);
        AppLogger.INSTANCE.warn("ClientAPIManager", "httpCode: " + httpCode);
        AppLogger.INSTANCE.warn("ClientAPIManager", "httpMessage: " + httpMessage);
        AppLogger.INSTANCE.warn("ClientAPIManager", "body: " + body);
    }

    /**
     * Logs the round-trip time in whole milliseconds, with the endpoint as the tag. Integer
     * division truncates, so 45,678,901 ns reads as 45 ms. Nothing is logged unless
     * "clientapi_response_time" was true at the last configureEndpoints.
     */
    private void logEndpointTime(String endpoint, long timeNano) {
        if (logResponseTime) {
            // An empty endpoint string is replaced with "- - -" so the log tag is never empty.
            if ("".equals(endpoint)) {
                endpoint = "- - -";
            }

            AppLogger.INSTANCE.info(endpoint, "Endpoint took: " + (timeNano / 1000000) + " ms");
        }
    }

    /**
     * Same shape as logEndpointTime, but gated by the "json_parse_time" preference. Callers pass a
     * display label that is not always the endpoint path; for example, getTrips reports under
     * "Confirmation".
     */
    private void logJsonParseTime(String endpoint, long timeNano) {
        if (logJsonParseTime) {
            if ("".equals(endpoint)) {
                endpoint = "- - -";
            }

            AppLogger.INSTANCE.info(endpoint, "JSON parsing took: " + (timeNano / 1000000) + " ms");
        }
    }

    /**
     * Builds "k1=v1&k2=v2" with each key and value percent-encoded, in the map's iteration order,
     * so a LinkedHashMap gives insertion order. A null or empty map gives "", which the GET
     * helpers still place after "?". Example: {"locale": "en US"} becomes "locale=en%20US".
     */
    public static String buildQueryString(Map<String, String> params) {
        if (params == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (String key : params.keySet()) {

            // The separator is added before the null check, so a null value still costs an '&'.
            // {"a":"1","b":null,"c":"3"} gives "a=1&&c=3". {"a":null,"b":"2"} gives "b=2", because
            // nothing had been written when "a" was skipped.
            if (sb.length() > 0) {
                sb.append('&');
            }

            if (params.get(key) == null) {
                AppLogger.INSTANCE.info("TravelApp", "Warning query param is null for key: " + key);
            } else {
                // Uri.encode's second argument lists extra characters to leave unescaped. The
                // letters, digit and '-' of "UTF-8" are already left alone, so the result equals
                // plain Uri.encode. Letters, digits and _-!.~'()* stay as they are, a space
                // becomes %20 and ',' becomes %2C.
                sb.append(Uri.encode(key, "UTF-8"))
                        .append('=')
                        .append(Uri.encode(params.get(key), "UTF-8"));
            }

        }

        return sb.toString();
    }

    // ====================================== TIX methods ======================================

    private Response tixGet(String endpoint, String queryParams) throws IOException {
        // Entry point for tix GETs. It starts with authenticated false, so one 401 or 500 may
        // trigger a re-authentication and a single repeat.
        return tixGetRequest(endpoint, queryParams, false);
    }

    /**
     * Sends one GET to tixBaseUrl + endpoint + "?" + queryParams and returns the Response with its
     * body unread, so the caller reads and closes it. With false, one re-authentication may still
     * happen. With true, whatever came back is returned. Timeouts and connection errors propagate
     * as IOException to the public method, which catches them.
     */
    private Response tixGetRequest(String endpoint, String queryParams, boolean authenticated) throws IOException {

        updateCrashlyticsKeys();

        // The "?" is added even for an empty query, so tixGet("trips", "") requests ".../trips?".
        String url = tixBaseUrl + endpoint + "?" + queryParams;

        if (BuildInfo.INSTANCE.isBetaBuild()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("tixGetRequest URL: ").append(url);
        }

        Request okRequest = buildRequest(url).build();

        // The timer spans only execute, which returns once the response headers arrive. Reading
        // the body is timed separately by the caller's parse timer.
        long start = System.nanoTime();

        // FirebasePerfOkHttpClient.execute runs the call synchronously through the Performance
        // Monitoring wrapper, so the request is recorded as a network trace. It throws IOException
        // when the connection fails or times out.
        Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));

        // Appends the response's toString, which holds protocol, code, message and URL, to the
        // Crashlytics log, so a later crash report lists recent calls.
        FirebaseCrashlytics.getInstance().log(okResponse + "");

        long timeNano = System.nanoTime() - start;

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Client API took (tixGetRequest): ").append(timeNano / 1000000).append(" ms");

        logEndpointTime(endpoint, timeNano);

        int responseCode = okResponse.code();

        logBuilder = new StringBuilder();
        logBuilder.append("tixGetRequest: Response: ").append(responseCode);

        // On a 200 response, capture the response, return data
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return okResponse;

            // On a 401 or 500 response, re-authenticate and try again
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (!authenticated) {
                // A null callback means no UI hears about this re-authentication. true is passed
                // down, so the auth POST and the currency and locality loads it starts cannot
                // re-authenticate themselves, which keeps the recursion finite.
                onAuthenticated(null, true);
                // The repeat passes true, so at most two GETs go out per call. The first Response
                // is replaced by the repeat's, and its body is never read.
                return tixGetRequest(endpoint, queryParams, true);
            } else {
                // A second 401 or 500 goes back to the caller, which parses its body like any
                // other reply.
                return okResponse;
            }

        } else {
            // Do not retry on other response codes
            Log.w(logTag, "Unknown response code: " + responseCode);
            // Any other code, for example 404 or 403, is returned after a warning and not retried.
            // The caller parses the error body, so a model with error fields can come back instead
            // of null.
            return okResponse;
        }
    }

    /**
     * Starts a request carrying the headers shared by every call. The token is read from AuthCache
     * when the request is built, so a repeat after re-authentication carries the new token.
     * Callers add the method and body, then call build.
     */
    private Request.Builder buildRequest(String url) {
        // The Locale header carries only the country of the first configured locale. en-US gives
        // "US", and a locale without a region, such as "fr", gives "".
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        String buildNumber = BuildInfo.INSTANCE.getBuildNumber();
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        String deviceModel = deviceModelName();

        // Example User-Agent: build 512, version 3.4.0, SDK 33 and device "Google Pixel 7" give
        // "TravelApp/512 | com.example.travelapp/3.4.0 | Android/33 | Google Pixel 7". header()
        // replaces any earlier value with the same name.
        return new Request.Builder()
                .url(url)
                .header("X-TOKEN", "Bearer " + AuthCache.INSTANCE.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Platform", "android")
                .header("User-Agent", "TravelApp/" + buildNumber + " | com.example.travelapp/" + BuildInfo.INSTANCE.getVersionName() + " | Android/" + sdkVersion + " | " + deviceModel)
                .header("Build-Number", buildNumber)
                .header("Version", BuildInfo.INSTANCE.getVersionName())
                .header("Locale", locale.getCountry());
    }

    /**
     * Entry point for tix POSTs. It allows one re-authentication and one repeat.
     */
    private Response tixPost(String endpoint, String jsonParams) throws IOException {
        return tixPostRequest(endpoint, jsonParams, false);
    }

    /**
     * Same flow as tixGetRequest, but posts jsonParams to tixBaseUrl + endpoint with no query
     * string. On a 401 or 500 the same JSON string is posted again after re-authentication, so a
     * booking or cancellation body is sent twice when the server first answers 500.
     */
    private Response tixPostRequest(String endpoint, String jsonParams, boolean authenticated) throws IOException {

        updateCrashlyticsKeys();

        if (BuildInfo.INSTANCE.isBetaBuild()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("tixPostRequest URL: ").append(tixBaseUrl).append(endpoint);

            logBuilder = new StringBuilder();
            logBuilder.append("tixPostRequest Params: ").append(jsonParams);
        }

        // A fresh RequestBody is made from the same string on each recursion, so the repeat sends
        // identical bytes.
        RequestBody okRequestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonParams);

        Request okRequest = buildRequest(tixBaseUrl + endpoint).post(okRequestBody).build();

        long start = System.nanoTime();

        Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));
        FirebaseCrashlytics.getInstance().log(okResponse + "");

        long timeNano = System.nanoTime() - start;

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Client API took (tixPostRequest): ").append(timeNano / 1000000).append(" ms");

        logEndpointTime(endpoint, timeNano);

        int responseCode = okResponse.code();

        logBuilder = new StringBuilder();
        logBuilder.append("tixPostRequest: Response: ").append(responseCode);

        // On a 200 response, capture the response, return data
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return okResponse;

            // On a 401 or 500 response, re-authenticate and try again
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (!authenticated) {
                onAuthenticated(null, true);
                return tixPostRequest(endpoint, jsonParams, true);
            } else {
                return okResponse;
            }

        } else {
            // Do not retry on other response codes
            Log.w(logTag, "Unknown response code: " + responseCode);
            return okResponse;
        }

    }

    /**
     * Entry point for ticket GETs. It allows one re-authentication and one repeat.
     */
    private Response tixTicketGet(String endpoint) throws IOException {
        return tixTicketGetRequest(endpoint, false);
    }

    /**
     * Same retry rules as tixGetRequest, but the URL is ticketBaseUrl + endpoint with nothing
     * appended. The caller's endpoint carries any query itself, and no trailing "?" is added.
     */
    private Response tixTicketGetRequest(String endpoint, boolean authenticated) throws IOException {

        updateCrashlyticsKeys();

        String url = ticketBaseUrl + endpoint;

        if (BuildInfo.INSTANCE.isBetaBuild()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("tixTicketGetRequest URL: ").append(url);
        }

        Request okRequest = buildRequest(url).build();

        long start = System.nanoTime();

        Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));
        FirebaseCrashlytics.getInstance().log(okResponse + "");

        long timeNano = System.nanoTime() - start;

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Client API took (tixGetRequest): ").append(timeNano / 1000000).append(" ms");

        logEndpointTime(endpoint, timeNano);

        int responseCode = okResponse.code();

        logBuilder = new StringBuilder();
        logBuilder.append("tixTicketGetRequest: Response: ").append(responseCode);

        // On a 200 response, capture the response, return data
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return okResponse;

            // On a 401 or 500 response, re-authenticate and try again
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (!authenticated) {
                onAuthenticated(null, true);
                return tixTicketGetRequest(endpoint, true);
            } else {
                return okResponse;
            }

        } else {
            // Do not retry on other response codes
            Log.w(logTag, "Unknown response code: " + responseCode);
            return okResponse;
        }

    }

    /**
     * Writes three Crashlytics custom keys from the current network state before each tix or wapi
     * request. The keys are overwritten each time, so a crash report shows values from the most
     * recent call. staticGetRequest and ping do not call it.
     */
    private void updateCrashlyticsKeys() {
        FirebaseCrashlytics.getInstance().setCustomKey("NETWORKTYPE", ContextUtils.INSTANCE.getNetworkType(context));
        FirebaseCrashlytics.getInstance().setCustomKey("NETWORK_CAPABILITIES", ContextUtils.INSTANCE.getWifiCapabilities(context));
        FirebaseCrashlytics.getInstance().setCustomKey("SERVICE_PROVIDER", ContextUtils.INSTANCE.getCarrierName(context));
    }

    // ====================================== WAPI methods ======================================

    private Response wapiGet(final String endpoint, final String queryParams) throws IOException {
        // Entry point for wapi GETs. It allows one re-authentication and one repeat.
        return wapiGetRequest(endpoint, queryParams, false);
    }

    /**
     * Same flow and retry rules as tixGetRequest, against wapiBaseUrl. Public methods that call it
     * directly with true opt out of re-authentication and receive a 401 or 500 unchanged.
     */
    private Response wapiGetRequest(String endpoint, String queryParams, boolean authenticated) throws IOException {

        updateCrashlyticsKeys();

        String url = wapiBaseUrl + endpoint + "?" + queryParams;

        if (BuildInfo.INSTANCE.isBetaBuild()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("wapiGetRequest URL: ").append(url);
        }

        Request okRequest = buildRequest(url).build();

        long start = System.nanoTime();

        Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));
        FirebaseCrashlytics.getInstance().log(okResponse + "");

        // When the reply carries a CF-RAY header, its value is added to the Crashlytics log next
        // to the response line. When the header is absent, nothing extra is logged.
        String cfRay = okResponse.header("CF-RAY");

        if (!TextUtils.isEmpty(cfRay)) {
            FirebaseCrashlytics.getInstance().log("CF-RAY: " + okResponse.header("CF-RAY"));
        }

        long timeNano = System.nanoTime() - start;

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Client API took (wapiGetRequest): ").append(timeNano / 1000000).append(" ms");

        logEndpointTime(endpoint, timeNano);

        int responseCode = okResponse.code();

        logBuilder = new StringBuilder();
        logBuilder.append("wapiGetRequest: Response: ").append(responseCode);

        // On a 200 response, capture the response, return data
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return okResponse;

            // On a 401 or 500 response, re-authenticate and try again
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (!authenticated) {
                onAuthenticated(null, true);
                return wapiGetRequest(endpoint, queryParams, true);
            } else {
                return okResponse;
            }

        } else {
            // Do not retry on other response codes
            Log.w(logTag, "Unknown response code: " + responseCode);
            return okResponse;
        }

    }

    /**
     * Field filter sent with getCarrier. After buildQueryString the commas are escaped, giving
     * "fields=supplementalinfo%2Ccarrier_id%2Cname%2C...".
     */
    private LinkedHashMap<String, String> carrierQueryParams() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("fields", "supplementalinfo,carrier_id,name,vehicle_type,livecheck,book,active,ticketDelivery,supported_currencies,preferred_currency,spider");

        return params;
    }

    /**
     * Entry point for wapi POSTs. It allows one re-authentication and one repeat.
     */
    private Response wapiPost(String endpoint, String jsonParams) throws IOException {
        return wapiPostRequest(endpoint, jsonParams, false);
    }

    /**
     * Same flow as tixPostRequest, against wapiBaseUrl. authenticate uses it for "auth". When it
     * passes false, a 401 on auth first runs a nested authenticate through onAuthenticated and
     * then posts the original auth body once more.
     */
    private Response wapiPostRequest(String endpoint, String jsonParams, boolean authenticated) throws IOException {

        updateCrashlyticsKeys();

        if (BuildInfo.INSTANCE.isBetaBuild()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("wapiPostRequest URL: ").append(wapiBaseUrl).append(endpoint);

            logBuilder = new StringBuilder();
            logBuilder.append("wapiPostRequest Params: ").append(jsonParams);
        }

        RequestBody okRequestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonParams);

        Request okRequest;
        if (endpoint.equals("auth")) {
            okRequest = buildRequest(wapiBaseUrl + endpoint).post(okRequestBody).build();
        } else {
            okRequest = buildRequest(wapiBaseUrl + endpoint).post(okRequestBody).build();
        }

        long start = System.nanoTime();

        Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));
        FirebaseCrashlytics.getInstance().log(okResponse + "");

        long timeNano = System.nanoTime() - start;

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Client API took (wapiPostRequest): ").append(timeNano / 1000000).append(" ms");

        logEndpointTime(endpoint, timeNano);

        int responseCode = okResponse.code();

        logBuilder = new StringBuilder();
        logBuilder.append("wapiPostRequest: Response: ").append(responseCode);

        // On a 200 response, capture the response, return data
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return okResponse;

            // On a 401 or 500 response, re-authenticate and try again
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (!authenticated) {
                onAuthenticated(null, true);
                return wapiPostRequest(endpoint, jsonParams, true);
            } else {
                return okResponse;
            }

        } else {
            // Do not retry on other response codes
            Log.w(logTag, "Unknown response code: " + responseCode);
            return okResponse;
        }

    }

    // ====================================== Static endpoint methods ======================================

    private Response staticGetRequest(String url, boolean authenticated) throws IOException {

        // Fetches a full URL, used for static files and endpoint lists. Unlike the tix and wapi
        // helpers, it does not update Crashlytics keys and does not re-authenticate. On a 401 or
        // 500 with false, it simply sends the same GET once more, and the flag only limits that
        // repeat.
        if (BuildInfo.INSTANCE.isBetaBuild()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("wwwGetRequest: ").append(url);
        }

        Request okRequest = buildRequest(url).build();

        long start = System.nanoTime();

        Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));
        FirebaseCrashlytics.getInstance().log(okResponse + "");

        long timeNano = System.nanoTime() - start;

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Static endpoint took (wwwGetRequest): ").append(timeNano / 1000000).append(" ms");

        // The full URL serves as the log tag here, because static requests have no short endpoint
        // name.
        logEndpointTime(url, timeNano);

        int responseCode = okResponse.code();

        logBuilder = new StringBuilder();
        logBuilder.append("wwwGetRequest: Response: ").append(responseCode);

        // On a 200 response, capture the response, return data
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return okResponse;

            // On a 401 or 500 response, try again once
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if (!authenticated) {
                // The second try passes true, so at most two GETs go out. A server that keeps
                // failing yields the second response.
                return staticGetRequest(url, true);
            } else {
                return okResponse;
            }

        } else {
            // Do not retry on other response codes
            Log.w(logTag, "Unknown response code: " + responseCode);
            return okResponse;
        }

    }

    // ===== Request helpers =====

    private JSONObject appInfoJson() {

        // Returns a new object holding buildId, clientId and clientName from BuildInfo. Both login
        // builders start from it and add their own keys, so anonymous and federated bodies share
        // these three. A JSONException is logged and the partial object is returned.
        JSONObject appInfoObj = new JSONObject();

        try {
            appInfoObj.put("buildId", BuildInfo.INSTANCE.getBuildVersion());
            appInfoObj.put("clientId", BuildInfo.INSTANCE.getClientToken());
            appInfoObj.put("clientName", BuildInfo.INSTANCE.getUserAgent());
        } catch (JSONException e) {
            AppLogger.INSTANCE.error("ClientAPIManager", "JSONException", e);
        }

        return appInfoObj;
    }

    /**
     * code_to is whatever CurrencyManager gives as its supported-currency text at call time.
     * getSupportedCurrencies stores the fetched list just before it calls getExchangeRates, so the
     * rates query is built after that update.
     */
    private LinkedHashMap<String, String> currencyQueryParams() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("code_to", CurrencyManager.INSTANCE.getSupportedCurrenciesText());

        return params;
    }

    /**
     * Avoids repeating the maker when the model already starts with it, comparing
     * case-insensitively. "Google" + "Pixel 7" gives "Google Pixel 7", while "samsung" +
     * "SAMSUNG-SM-G900A" gives "SAMSUNG-SM-G900A". The result ends the User-Agent header.
     */
    private String deviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Builds the "meta" object for both login bodies from analytics ids, OS and device fields, the
     * app version and the context's language tag. A JSONException on any put is logged, and the
     * keys added before it are kept.
     */
    private JSONObject deviceMetaJson() {
        JSONObject metaObj = new JSONObject();

        try {
            metaObj.put("deviceId", AnalyticsManager.INSTANCE.getAdvertisingId());
            metaObj.put("spNetworkID", AnalyticsManager.INSTANCE.getDomainUserId());
            metaObj.put("spDomainUserID", AnalyticsManager.INSTANCE.getDomainUserId());
            metaObj.put("spDomainSessionID", AnalyticsManager.INSTANCE.getFirstEventId());
            // The session index is sent as a string, so 3 becomes "3".
            metaObj.put("spDomainSessionIndex", Integer.toString(AnalyticsManager.INSTANCE.getFirstEventValue()));
            metaObj.put("platform", "Android");
            metaObj.put("os", "Android");
            metaObj.put("osVersion", Build.VERSION.RELEASE);
            metaObj.put("phoneBrand", Build.MANUFACTURER);
            metaObj.put("phoneType", Build.MODEL);
            metaObj.put("appVersionNumber", BuildInfo.INSTANCE.getVersionName());
            metaObj.put("appVersionCode", BuildInfo.INSTANCE.getBuildNumber());
            metaObj.put("locale", ContextUtils.INSTANCE.getLanguageTag(context));

            // Beta builds only: split-test overrides stored in the "custom_tests" preference as a
            // JSON object string are copied into the meta.
            if (BuildInfo.INSTANCE.isBetaBuild()) {
                JSONObject customSplitTestsObj = new JSONObject();
                SharedPreferences prefs = PreferencesProvider.get(context, "Dalratro_speakeasy");
                String customTests = prefs.getString("custom_tests", "{}");

                // custom_tests must parse as a JSON object whose values are primitives. Malformed
                // text throws JsonSyntaxException, and an object or null value makes getAsString
                // throw. Neither is a JSONException, so the exception leaves this method and the
                // credential builder that called it. Example: {"new_search":"B"} yields
                // splitTestOverrides {"new_search":"B"}.
                JsonObject json = new JsonParser().parse(customTests).getAsJsonObject();

                for (String key : json.keySet()) {
                    customSplitTestsObj.put(key, json.get(key).getAsString());
                }

                // With the default "{}" or any other empty object, neither the overrides nor the
                // visitor id key is added to the meta.
                if (!json.keySet().isEmpty()) {
                    metaObj.put("splitTestOverrides", customSplitTestsObj);
                    metaObj.put("dalratroVisitorID", AnalyticsManager.INSTANCE.getDomainUserId());
                }
            }

        } catch (JSONException e) {
            AppLogger.INSTANCE.error("ClientAPIManager", "JSONException", e);
        }

        return metaObj;
    }

    // ======================================================================

    public TripsResponseModel getTrips(Map<String, String> params) {
        // Fetches trips from tix, with params as the query, and returns the parsed model. It
        // returns null on a timeout, an I/O error or malformed JSON. A 4xx or 5xx reply that still
        // carries JSON parses into a model, so a non-null result does not by itself mean success.
        Gson gson = new Gson();

        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // tixGet allows one re-authentication. The query string is rebuilt from params inside
            // each catch for the failure log.
            Response okResponse = tixGet("trips", ClientApiManager.buildQueryString(params));

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            // The parse timer starts before body().string(), so its figure covers downloading the
            // body as well as Gson parsing. string() reads the whole body into memory.
            body = okResponse.body().string();

            // Every reply, successful or not, is handed to WapiEventTracker with its endpoint
            // label and body, and the tracker decides what to record.
            WapiEventTracker.INSTANCE.trackApiFailure("trips", okResponse, body);

            // Gson returns null for an empty body, so an empty 200 reply makes this method return
            // null without any failure being logged.
            TripsResponseModel response = gson.fromJson(body, TripsResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Confirmation", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            // SocketTimeoutException extends IOException, so its catch must come first for the
            // code to compile and to label timeouts separately. responseCode and headers still
            // hold 0 and "" when the call itself failed, and hold the real values when reading the
            // body failed.
            logRequestFailure("trips", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("trips", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("trips", ClientApiManager.buildQueryString(params), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            // The whole raw body goes into the warning, so a large reply produces a large log
            // line.
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Same flow and null rules as getTrips, against "trips/cancel/check".
     */
    public TripsCancelCheckResponseModel getTripsCancelCheck(LinkedHashMap<String, String> params) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // Example: params {"tripId":"T1"} requests ".../trips/cancel/check?tripId=T1" on the
            // tix base.
            Response okResponse = tixGet("trips/cancel/check", ClientApiManager.buildQueryString(params));

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("trips/cancel/check", okResponse, body);

            TripsCancelCheckResponseModel response = new Gson().fromJson(body, TripsCancelCheckResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Confirmation", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("trips/cancel/check", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("trips/cancel/check", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("trips/cancel/check", ClientApiManager.buildQueryString(params), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts params, which must already be a JSON string, to "trips/cancel" and parses the reply.
     * The string is not checked here, so malformed JSON reaches the server, and the server's error
     * reply is what gets parsed.
     */
    public TripsCancelledResponseModel getCancelledTrips(String params) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // tixPost allows a re-authentication, so after a 500 the cancellation body is posted a
            // second time.
            Response okResponse = tixPost("trips/cancel", params);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("trips/cancel", okResponse, body);

            TripsCancelledResponseModel response = new Gson().fromJson(body, TripsCancelledResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Confirmation", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("trips/cancel", params, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("trips/cancel", params, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("trips/cancel", params, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts the caller's JSON string to "trips/generateTransitPass" and parses the reply. The
     * re-authentication, repeat and null rules are the same as for getCancelledTrips.
     */
    public TripsGenerateTransitPassResponseModel generateTransitPass(String params) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixPost("trips/generateTransitPass", params);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("trips/generateTransitPass", okResponse, body);

            TripsGenerateTransitPassResponseModel response = new Gson().fromJson(body, TripsGenerateTransitPassResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Confirmation", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("trips/generateTransitPass", params, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("trips/generateTransitPass", params, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("trips/generateTransitPass", params, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * The endpoint is everything after ticketBaseUrl, including any query. Failures are logged
     * under that full path with "" as params, while WapiEventTracker always receives the fixed
     * label "trips/ticket".
     */
    public TicketResponseModel getTicket(String endpoint) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // Example: "ticket/abc?format=pdf" requests ticketBaseUrl + "ticket/abc?format=pdf",
            // with no version segment in between.
            Response okResponse = tixTicketGet(endpoint);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("trips/ticket", okResponse, body);

            TicketResponseModel response = new Gson().fromJson(body, TicketResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Confirmation", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure(endpoint, "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure(endpoint, "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure(endpoint, "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Passes true, so a 401 or 500 from "travelalerts" is not followed by re-authentication, and
     * its body is parsed as it is. Example: languageTag "en-GB" requests
     * ".../travelalerts?locale=en-GB".
     */
    public TravelAlertsResponseModel getTravelAlerts(String languageTag) {

        String endpoint = "travelalerts";

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("locale", languageTag);

        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiGetRequest(endpoint, ClientApiManager.buildQueryString(params), true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure(endpoint, okResponse, body);

            TravelAlertsResponseModel response = new Gson().fromJson(body, TravelAlertsResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime(endpoint, timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure(endpoint, ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure(endpoint, ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure(endpoint, ClientApiManager.buildQueryString(params), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * jsonParams must be non-null. toString is called on it before the request and inside every
     * catch, and a NullPointerException is not caught here.
     */
    public TripinfoResponseModel getTripInfo(JSONObject jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiPost("tripinfo", jsonParams.toString());

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("tripinfo", okResponse, body);

            TripinfoResponseModel response = new Gson().fromJson(body, TripinfoResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Tripinfo", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("tripinfo", jsonParams.toString(), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("tripinfo", jsonParams.toString(), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("tripinfo", jsonParams.toString(), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * An empty query gives ".../userinfo?". The user is identified only by the bearer token that
     * buildRequest takes from AuthCache.
     */
    public UserInfoResponseModel getUserInfo() {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiGet("userinfo", "");

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("userinfo", okResponse, body);

            UserInfoResponseModel response = new Gson().fromJson(body, UserInfoResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("userinfo", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("userinfo", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("userinfo", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("userinfo", "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Runs authenticate. When a session results, it loads the supported currencies, which also
     * loads exchange rates, and the locality file for the current language, then tells the
     * callback. The request helpers pass retry true, which makes these follow-up loads
     * non-retrying; RefreshTask passes false.
     */
    private void onAuthenticated(AuthCallback callback, boolean retry) {

        AuthResponseModel response = authenticate(callback, retry);

        // Success needs a parsed response with a result plus a non-empty session id and token in
        // AuthCache. A non-null response that leaves either empty leads to neither onSuccess nor
        // onError from this method.
        if (response != null && response.getResult() != null && !TextUtils.isEmpty(AuthCache.INSTANCE.getSessionId()) && !TextUtils.isEmpty(AuthCache.INSTANCE.getToken())) {
            getSupportedCurrencies(retry);
            // Example: language tag "de-DE" fetches staticBaseUrl + "s3/data/de-DE/locality.json".
            // With retry false, getLocality falls back to en-US when that file is not served.
            getLocality(staticBaseUrl + "s3/data/" + ContextUtils.INSTANCE.getLanguageTag(context) + "/locality.json", retry);

            if (callback != null) {
                callback.onSuccess();
            }
        }

        // If authenticate returned null after it had already called onError, onUnauthorized or
        // onEmailNotVerified, the callback receives this generic error as well.
        if (response == null && callback != null) {
            callback.onError(context.getString(R.string.error_generic_message));
        }

    }

    // ====================================== Public methods ======================================

    public String buildLoginJson(AccountManager.Provider provider, String userToken, String first_name, String last_name, String code) {

        // Builds a federated auth body: app info plus type "federated", the provider name and the
        // user token, with the meta block beside it. For any provider other than COGNITO, GOOGLE,
        // FACEBOOK or APPLE, for example NOT_SET, it returns the anonymous payload instead. The
        // set*Credentials methods store the string, and it is posted unchanged later.
        JSONObject credentialsObj = appInfoJson();

        try {
            credentialsObj.put("type", "federated");

            if (provider == AccountManager.Provider.COGNITO) {
                credentialsObj.put("provider", "cognito");
            } else if (provider == AccountManager.Provider.GOOGLE) {
                credentialsObj.put("provider", "google");
            } else if (provider == AccountManager.Provider.FACEBOOK) {
                credentialsObj.put("provider", "facebook");
            } else if (provider == AccountManager.Provider.APPLE) {
                credentialsObj.put("provider", "apple");
                // For APPLE, code, first_name and last_name must be non-null, because isEmpty is
                // called on each. Empty strings are left out of the body rather than sent as "".
                if (!code.isEmpty()) {
                    credentialsObj.put("authorizationCode", code);
                }
                if (!first_name.isEmpty()) {
                    credentialsObj.put("firstName", first_name);
                }
                if (!last_name.isEmpty()) {
                    credentialsObj.put("lastName", last_name);
                }
            } else {
                // Returning from inside the try discards credentialsObj and builds a fresh
                // anonymous payload with its own meta.
                return buildCredentialsPayload();
            }

            // The token is added for all four federated providers, after the provider-specific
            // keys.
            credentialsObj.put("token", userToken);

        } catch (JSONException e) {
            AppLogger.INSTANCE.error("ClientAPIManager", "JSONException", e);
        }

        JSONObject payloadObj = new JSONObject();

        try {
            payloadObj.put("credentials", credentialsObj);
            payloadObj.put("meta", deviceMetaJson());
        } catch (JSONException e) {
            AppLogger.INSTANCE.error("ClientAPIManager", "JSONException", e);
        }

        return payloadObj.toString();
    }

    /**
     * Reads a JSON array of strings from endpointsBaseUrl + "v1/apis/wtix". A body that is not an
     * array throws JsonSyntaxException and yields null. Unlike the model-returning methods, it
     * does not report to WapiEventTracker and does not log through logRequestFailure.
     */
    public String[] getWtixEndpoints() {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // Passes true, so a 401 or 500 is not repeated, and the error body goes to Gson like
            // any other.
            Response okResponse = staticGetRequest(endpointsBaseUrl + "v1/apis/wtix", true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            body = okResponse.body().string();

            // Gson gives null for an empty body, so the caller can receive null on a 200 as well.
            String[] apis = new Gson().fromJson(body, String[].class);

            okResponse.body().close();

            return apis;

        } catch (SocketTimeoutException ste) {
            AppLogger.INSTANCE.warn(logTag, responseCode + " " + headers + " " + "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            AppLogger.INSTANCE.warn(logTag, responseCode + " " + headers + " " + "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            AppLogger.INSTANCE.warn(logTag, responseCode + " " + headers + " " + "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Same as getWtixEndpoints, but reads "v1/apis/wapi" from the same endpoints base.
     */
    public String[] getWapiEndpoints() {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = staticGetRequest(endpointsBaseUrl + "v1/apis/wapi", true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            body = okResponse.body().string();

            String[] apis = new Gson().fromJson(body, String[].class);

            okResponse.body().close();

            return apis;

        } catch (SocketTimeoutException ste) {
            AppLogger.INSTANCE.warn(logTag, responseCode + " " + headers + " " + "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            AppLogger.INSTANCE.warn(logTag, responseCode + " " + headers + " " + "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            AppLogger.INSTANCE.warn(logTag, responseCode + " " + headers + " " + "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts an empty body to "logout.json" and reports the status as a Boolean. The body is read
     * only for WapiEventTracker and never parsed, so only timeouts and I/O errors are caught.
     */
    public Boolean logout() {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // false allows a re-authentication, so a 401 or 500 on logout first authenticates
            // again with the current credentialsJson and then posts logout once more.
            Response okResponse = wapiPostRequest("logout.json", "", false);

            responseCode = okResponse.code();
            headers = okResponse.message();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("logout.json", okResponse, body);

            okResponse.body().close();

            // Treat 2xx and 3xx responses as success, any other code as failure
            return (responseCode >= 200 && responseCode <= 399);

        } catch (SocketTimeoutException ste) {
            logRequestFailure("logout.json", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return false;
        } catch (IOException ioe) {
            logRequestFailure("logout.json", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return false;
        }
    }

    /**
     * Recomputes every base URL, the HTTP client and the logging switches from preferences. The
     * constructor and refreshInBackground call it, and any request built afterwards uses the new
     * values. Calling it again replaces the client, so connections are not shared with the
     * previous one.
     */
    public void configureEndpoints() {
        SharedPreferences prefs = PreferencesProvider.get(context, "Dalratro_speakeasy");
        // clientapi_env selects which set of URL string resources is read. The cases run 0 to 6,
        // and the names of the resources they read go from production through stage, dev, qa,
        // pilot and dev_irl to dev_local. Any other value, such as 7 or -1, falls back to the
        // production resources with its own log line.
        int clientapiEnv = prefs.getInt("clientapi_env", EnvironmentDefaults.DEFAULT);
        String customWapiEndpoint = prefs.getString("wapi_custom_endpoint", "");
        String customTixEndpoint = prefs.getString("tix_custom_endpoint", "");

        switch (clientapiEnv) {
            case 0:
                wapiBaseUrl = context.getString(R.string.client_api_url) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_production));
                break;
            case 1:
                wapiBaseUrl = context.getString(R.string.client_api_url_stage) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url_stage) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url_stage);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_staging));
                break;
            case 2:
                wapiBaseUrl = context.getString(R.string.client_api_url_dev) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url_dev) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url_dev);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_development));
                break;
            case 3:
                wapiBaseUrl = context.getString(R.string.client_api_url_qa) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url_qa) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url_qa);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_qa));
                break;
            case 4:
                wapiBaseUrl = context.getString(R.string.client_api_url_pilot) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url_pilot) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url_pilot);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_pilot));
                break;
            case 5:
                wapiBaseUrl = context.getString(R.string.client_api_url_dev_irl) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url_dev_irl) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url_dev_irl);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_development_irl));
                break;
            case 6:
                wapiBaseUrl = context.getString(R.string.client_api_url_dev_local) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url_dev_local) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url_dev_local);

                AppLogger.INSTANCE.info(logTag, "Using server: " + context.getString(R.string.env_development_local));
                break;
            default:
                wapiBaseUrl = context.getString(R.string.client_api_url) + context.getString(R.string.client_api_version);
                tixBaseUrl = context.getString(R.string.tix_api_url) + context.getString(R.string.tix_api_version);
                ticketBaseUrl = context.getString(R.string.tix_api_url);

                AppLogger.INSTANCE.info(logTag, "Fallback, using server: " + context.getString(R.string.env_production));
                break;
        }

        // A custom override replaces the whole base, version included. There is none for the
        // ticket base; ping reads the wapi one itself.
        if (!customWapiEndpoint.isEmpty()) {
            wapiBaseUrl = customWapiEndpoint;
        }

        if (!customTixEndpoint.isEmpty()) {
            tixBaseUrl = customTixEndpoint;
        }

        // The static files come from the local server in dev_local, or from a custom static host.
        String customStaticEndpoint = prefs.getString("static_custom_endpoint", "");
        // A non-empty static_custom_endpoint sets both static bases. Otherwise env 6 uses
        // static_url_dev_local for both, and every other env value uses the static_url and
        // endpoints_url resources.
        staticBaseUrl = !customStaticEndpoint.isEmpty() ? customStaticEndpoint
                : context.getString(clientapiEnv == 6 ? R.string.static_url_dev_local : R.string.static_url);
        endpointsBaseUrl = !customStaticEndpoint.isEmpty() ? customStaticEndpoint
                : context.getString(clientapiEnv == 6 ? R.string.static_url_dev_local : R.string.endpoints_url);

        // Connect, read and write timeouts are 45 seconds each. A slower server makes execute
        // throw SocketTimeoutException, which the public methods log and turn into null or false.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .build();

        long connectTimeout = httpClient.connectTimeoutMillis();
        long readTimeout = httpClient.readTimeoutMillis();
        long writeTimeout = httpClient.writeTimeoutMillis();

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("connectTimeoutMillis: ").append(connectTimeout).append(" ms");

        logBuilder = new StringBuilder();
        logBuilder.append("readTimeoutMillis: ").append(readTimeout).append(" ms");

        logBuilder = new StringBuilder();
        logBuilder.append("writeTimeoutMillis: ").append(writeTimeout).append(" ms");

        // Read last, so each refresh picks up changed timing switches.
        logResponseTime = prefs.getBoolean("clientapi_response_time", false);
        logJsonParseTime = prefs.getBoolean("json_parse_time", false);
    }

    /**
     * Posts the caller's JSON string to wapi "psearch" and parses the reply. One re-authentication
     * is allowed, and the search body is sent twice when the first reply is 401 or 500.
     */
    public PSearchResponseModel getPSearch(String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiPost("psearch", jsonParams);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("psearch", okResponse, body);

            PSearchResponseModel response = new Gson().fromJson(body, PSearchResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("psearch", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("psearch", jsonParams, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("psearch", jsonParams, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("psearch", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Refresh with no callback. It returns at once, and the result is seen only through the
     * caches.
     */
    public void refresh() {
        refreshInBackground(null);
    }

    /**
     * Re-reads the endpoint preferences, clears AuthCache and starts an authentication on the pool
     * executor, then returns immediately. Callback methods called from onAuthenticated and
     * authenticate run on that pool thread, not the main thread.
     */
    public void refreshInBackground(AuthCallback callback) {
        configureEndpoints();
        // The cache is cleared on the calling thread before the task starts. Any request built in
        // between carries the token AuthCache gives after clear, until authenticate stores a new
        // one.
        AuthCache.INSTANCE.clear();

        // Authentication performs network requests, so it runs off the UI thread
        new RefreshTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs onAuthenticated in doInBackground. There is no onPostExecute, so nothing is passed back
     * to the main thread.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        AuthCallback callback;

        public RefreshTask(AuthCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // false lets the auth POST re-authenticate once when it is refused, and lets the
            // locality load fall back to en-US.
            onAuthenticated(callback, false);
            return null;
        }
    }

    /**
     * The stationId goes into the path without encoding. WapiEventTracker receives the label
     * "stations" without the id, while the failure log includes the id.
     */
    public StationResponseModel getStation(String stationId) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // Example: stationId "42" requests ".../stations/42?" on the wapi base.
            Response okResponse = wapiGet("stations/" + stationId, "");

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("stations", okResponse, body);

            StationResponseModel response = new Gson().fromJson(body, StationResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("stations", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("stations/" + stationId, "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("stations/" + stationId, "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("stations/" + stationId, "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * A null token switches the provider to NOT_SET, so buildLoginJson produces the anonymous
     * payload. The body, device meta included, is built now and posted only by the next
     * authenticate.
     */
    public void setCredentials(AccountManager.Provider provider, String token) {
        if (token == null) {
            provider = AccountManager.Provider.NOT_SET;
            token = "";
        }

        credentialsJson = buildLoginJson(provider, token, "", "", "");
    }

    /**
     * Same as setCredentials, but passes code, which buildLoginJson uses only for APPLE. For
     * APPLE, code must be non-null.
     */
    public void setCredentialsWithCode(AccountManager.Provider provider, String token, String code) {
        if (token == null) {
            provider = AccountManager.Provider.NOT_SET;
            token = "";
        }

        credentialsJson = buildLoginJson(provider, token, "", "", code);
    }

    /**
     * Used when names come with the token. For APPLE, null names or a null code throw in
     * buildLoginJson. For the other providers, the names and code are ignored.
     */
    public void setFederatedCredentials(AccountManager.Provider provider, String first_name, String last_name, String token, String code){
        if (token == null) {
            provider = AccountManager.Provider.NOT_SET;
            token = "";
        }

        credentialsJson = buildLoginJson(provider, token, first_name, last_name, code);
    }

    /**
     * Posts to the tix "events" path. getWapiEvents posts to wapi "events", and both report to
     * WapiEventTracker and to the failure log under the same label "events".
     */
    public TixEventsResponseModel getTixEvents(String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixPost("events", jsonParams);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("events", okResponse, body);

            TixEventsResponseModel response = new Gson().fromJson(body, TixEventsResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("TixEvents", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("events", jsonParams, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("events", jsonParams, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("events", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * The wapi counterpart of getTixEvents. Only the parse-time label, "WapiEvents" here and
     * "TixEvents" there, tells the two apart in the logs.
     */
    public WapiEventsResponseModel getWapiEvents(String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiPost("events", jsonParams);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("events", okResponse, body);

            WapiEventsResponseModel response = new Gson().fromJson(body, WapiEventsResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("WapiEvents", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("events", jsonParams, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("events", jsonParams, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("events", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Passes true, so a 401 or 500 on "live/link" is returned and parsed without
     * re-authentication. A non-null model also receives the raw JSON through setRaw, next to its
     * parsed fields.
     */
    public LinkResponseModel getLiveLink(String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiPostRequest("live/link", jsonParams, true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("live/link", okResponse, body);

            LinkResponseModel response = new Gson().fromJson(body, LinkResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("live/link", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            if (response != null) {
                response.setRaw(body);
            }

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("live/link", jsonParams, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("live/link", jsonParams, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("live/link", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts credentialsJson to "auth", classifies the reply, and returns the model only for a
     * usable login; otherwise it returns null, and tells the callback why when one is given. On
     * success it stores the model in AuthCache. For a federated login it also hands the provider
     * token to CognitoPoolProvider and the identity id to analytics. authenticated goes to
     * wapiPostRequest.
     */
    public AuthResponseModel authenticate(AuthCallback callback, boolean authenticated) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // With false, a 401 runs onAuthenticated(null, true), whose authenticate posts the
            // same body with true. Then the outer request posts the original credentials string
            // once more with true, three auth POSTs in all. When onAuthenticated was called with
            // retry true, exactly one POST goes out.
            Response okResponse = wapiPostRequest("auth", credentialsJson, authenticated);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("auth", okResponse, body);

            AuthResponseModel response = new Gson().fromJson(body, AuthResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("auth", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            if (response != null && response.getError() != null && response.getError().getCode() == 3003 && response.getError().getStatus() == 401) { // Client version not supported
                if (callback != null) {
                    callback.onError(context.getString(R.string.error_version_not_supported));
                }
                return null;
            } else if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && responseCode <= 511) {
                if (callback != null) {
                    callback.onError(context.getString(R.string.error_generic_message));
                }
                return null;

            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (response != null && response.getError() != null) {
                    logBuilder = new StringBuilder();
                    logBuilder.append("Error: ").append(response.getError().getFirstErrorMessage());
                }

                if (callback != null) {
                    callback.onUnauthorized();
                }

                // An empty token is not null, so setCredentials keeps NOT_SET as given, and
                // buildLoginJson returns the anonymous payload.
                setCredentials(AccountManager.Provider.NOT_SET, "");
                return null;

            } else if (response != null && response.getResult() == null) {
                if (response.getError() != null && "EMAIL_NOT_VERIFIED".equals(response.getError().getCodeKey())) {
                    if (callback != null) {
                        callback.onEmailNotVerified();
                    }
                }

                if (response.getError() != null) {
                    logBuilder = new StringBuilder();
                    logBuilder.append("Error: ").append(response.getError().getFirstErrorMessage());
                }

                return null;

            }

            // Reached when the body was empty, so Gson gave null, at a status not handled above,
            // for example an empty 200.
            if (response == null) {
                return null;
            }

            // Any remaining reply with a result is stored. This includes a non-200 status outside
            // 401 and 500–511, such as a 400 whose JSON still has a result.
            AuthCache.INSTANCE.store(response);

            try {
                // While credentialsJson is still "{}" there is no "credentials" object, so
                // getJSONObject throws. The catch below logs it, and the stored response is still
                // returned.
                JSONObject credentialsObj = new JSONObject(credentialsJson).getJSONObject("credentials");

                // optString gives "" for a missing key, so the anonymous payload, which has no
                // provider, skips the whole provider-login block.
                String provider = credentialsObj.optString("provider");
                if (provider != null && !provider.isEmpty()) {
                    String token = credentialsObj.optString("token");

                    if (provider.equals("cognito")) {
                        CognitoPoolProvider.setProviderLogin(context, AuthCache.INSTANCE.getIdentityId(), AccountManager.Provider.COGNITO, token);

                    } else if (provider.equals("google")) {
                        CognitoPoolProvider.setProviderLogin(context, AuthCache.INSTANCE.getIdentityId(), AccountManager.Provider.GOOGLE, token);

                    } else if (provider.equals("facebook")) {
                        CognitoPoolProvider.setProviderLogin(context, AuthCache.INSTANCE.getIdentityId(), AccountManager.Provider.FACEBOOK, token);

                    } else if (provider.equals("apple")) {
                        CognitoPoolProvider.setProviderLogin(context, AuthCache.INSTANCE.getIdentityId(), AccountManager.Provider.APPLE, token);
                    }

                    AnalyticsManager.INSTANCE.setIdentityId(AuthCache.INSTANCE.getIdentityId());

                    CognitoPoolProvider.refreshCredentials(callback, context);
                    CognitoPoolProvider.onLoginComplete();
                }
            } catch (Throwable t) {
                Log.e("ClientAPIManager", t.toString());
            }

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("auth", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("auth", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("auth", "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts the caller's JSONObject as text to tix "book/form/combined". jsonParams must be
     * non-null, because toString is also called in each catch.
     */
    public BookingFormCombinedResponseModel getBookingFormCombined(JSONObject jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixPost("book/form/combined", jsonParams.toString());

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("book/form/combined", okResponse, body);

            BookingFormCombinedResponseModel response = new Gson().fromJson(body, BookingFormCombinedResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Quote Summary", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("book/form/combined", jsonParams.toString(), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("book/form/combined", jsonParams.toString(), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("book/form/combined", jsonParams.toString(), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * tixPost allows a re-authentication, so after a 401 or 500 the same booking JSON is posted a
     * second time. On a timeout or I/O error the failure is logged with "" as params; on malformed
     * reply JSON, with the full request body.
     */
    public BookingFormSubmissionResponseModel submitBooking(String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixPost("book", jsonParams);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("book", okResponse, body);

            BookingFormSubmissionResponseModel response = new Gson().fromJson(body, BookingFormSubmissionResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("book", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("book", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("book", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("book", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts the form JSON to "book/form/validate". The re-authentication and repeat rules match
     * submitBooking, and so does the split between empty and full params in the failure log.
     */
    public BookingFormValidationResponseModel validateBookingForm(String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixPost("book/form/validate", jsonParams);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("book/form/validate", okResponse, body);

            BookingFormValidationResponseModel response = new Gson().fromJson(body, BookingFormValidationResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("book/form/validate", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("book/form/validate", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("book/form/validate", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("book/form/validate", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Sends a GET to tix "book/status" with params as the query. A null map gives
     * ".../book/status?".
     */
    public BookingStatusResponseModel getBookingStatus(Map<String, String> params) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixGet("book/status", ClientApiManager.buildQueryString(params));

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("book/status", okResponse, body);

            BookingStatusResponseModel response = new Gson().fromJson(body, BookingStatusResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("book/status", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("book/status", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("book/status", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("book/status", ClientApiManager.buildQueryString(params), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * The carrierId goes into the path without encoding, and carrierQueryParams supplies the field
     * filter as the query. Failures are logged with the id in the path and "" as params.
     */
    public CarrierResponseModel getCarrier(String carrierId) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiGet("carriers/" + carrierId, ClientApiManager.buildQueryString(carrierQueryParams()));

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("carriers", okResponse, body);

            CarrierResponseModel response = new Gson().fromJson(body, CarrierResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("carriers", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("carriers/" + carrierId, "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("carriers/" + carrierId, "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("carriers/" + carrierId, "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Passes true, so no re-authentication happens. A JsonSyntaxException is not caught here, so
     * malformed JSON reaches the caller as an unchecked exception. The parsed model, null for an
     * empty body, is stored in CityCache under the type value.
     */
    public CitiesResponseModel getCities(String type) {

        String endpoint = "cities";

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Example: type "ChIJ123" requests ".../cities?placeid=ChIJ123".
        params.put("placeid", type);

        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiGetRequest(endpoint, ClientApiManager.buildQueryString(params), true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure(endpoint, okResponse, body);

            CitiesResponseModel response = new Gson().fromJson(body, CitiesResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime(endpoint, timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            CityCache.INSTANCE.storeCityId(type, response);

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure(endpoint, ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure(endpoint, ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        }
    }

    /**
     * Sends a GET to tix "book/confirmation" with params as the query. A non-null model also keeps
     * the raw JSON through setRaw.
     */
    public BookingConfirmationResponseModel getBookingConfirmation(Map<String, String> params) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = tixGet("book/confirmation", ClientApiManager.buildQueryString(params));

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("book/confirmation", okResponse, body);

            BookingConfirmationResponseModel response = new Gson().fromJson(body, BookingConfirmationResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("Confirmation", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            if (response != null) {
                response.setRaw(body);
            }
            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("book/confirmation", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("book/confirmation", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("book/confirmation", ClientApiManager.buildQueryString(params), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Fetches exchange rates for the currencies listed in CurrencyManager. The parsed model, null
     * for an empty body, is passed to CurrencyManager.updateExchangeRates before it is returned.
     * On a timeout, an I/O error or malformed JSON, CurrencyManager is not updated.
     */
    public ExchangeRatesResponseModel getExchangeRates(boolean authenticated) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // authenticated comes from the caller; getSupportedCurrencies forwards its own flag.
            Response okResponse = wapiGetRequest("currency/exchangerates", ClientApiManager.buildQueryString(currencyQueryParams()), authenticated);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("currency/exchangerates", okResponse, body);

            ExchangeRatesResponseModel response = new Gson().fromJson(body, ExchangeRatesResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("currency/exchangerates", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            CurrencyManager.INSTANCE.updateExchangeRates(response);

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("currency/exchangerates", ClientApiManager.buildQueryString(currencyQueryParams()), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("currency/exchangerates", ClientApiManager.buildQueryString(currencyQueryParams()), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("currency/exchangerates", ClientApiManager.buildQueryString(currencyQueryParams()), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Posts the JSONObject as text to wapi "itineraryinfo". One re-authentication is allowed, and
     * jsonParams must be non-null.
     */
    public ItineraryInfoResponseModel getItineraryInfo(JSONObject jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiPost("itineraryinfo", jsonParams.toString());

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("itineraryinfo", okResponse, body);

            ItineraryInfoResponseModel response = new Gson().fromJson(body, ItineraryInfoResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("itineraryinfo", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("itineraryinfo", jsonParams.toString(), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("itineraryinfo", jsonParams.toString(), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("itineraryinfo", jsonParams.toString(), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Fetches a locality JSON file by full URL, stores the parsed model in LocalityManager
     * together with that URL, and returns it. false lets staticGetRequest repeat once on 401 or
     * 500 and enables the en-US fallback below.
     */
    public LocalityResponseModel getLocality(String endpoint, boolean authenticated) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = staticGetRequest(endpoint, authenticated);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            // Fall back to the en-US locality data once when the requested file is unavailable
            if (responseCode != 200 && !endpoint.equals(staticBaseUrl + "s3/data/en-US/locality.json") && !authenticated) {
                // Example: ".../s3/data/pt-BR/locality.json" answers 404 with false, so
                // ".../s3/data/en-US/locality.json" is fetched with true. That call never falls
                // back again, whatever code it gets.
                return getLocality(staticBaseUrl + "s3/data/en-US/locality.json", true);
            }

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("locality", okResponse, body);

            // A non-200 reply that gets this far, from the en-US URL or with authenticated true,
            // is still parsed and handed to LocalityManager.
            LocalityResponseModel response = new Gson().fromJson(body, LocalityResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime(endpoint, timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            LocalityManager.INSTANCE.setLocalityData(response, endpoint);

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure(endpoint, "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure(endpoint, "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure(endpoint, "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Returns the raw body whatever the status, so callers receive error JSON as a string as well.
     * true means no re-authentication. The path ends in "/", giving ".../maps/geocode/?" followed
     * by the params.
     */
    public String geocode(LinkedHashMap<String, String> params) {
        int responseCode = 0;
        String headers = "";

        try {
            Response okResponse = wapiGetRequest("maps/geocode/", ClientApiManager.buildQueryString(params), true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            String body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("maps/geocode", okResponse, body);

            return body;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("maps/geocode/", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("maps/geocode/", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        }
    }

    /**
     * q, fromLat and fromLng go into the path as given, without Uri.encode. q "cafe", lat "52.52"
     * and lng "13.40" give "maps/places/cafe/52.52/13.40/?" plus the params. The body is returned
     * raw, with no re-authentication.
     */
    public String getPlaces(String q, String fromLat, String fromLng, LinkedHashMap<String, String> params) {
        int responseCode = 0;
        String headers = "";

        try {
            Response okResponse = wapiGetRequest("maps/places/" + q + "/" + fromLat + "/" + fromLng + "/", ClientApiManager.buildQueryString(params), true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            String body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("maps/places", okResponse, body);

            return body;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("maps/places/" + q + "/" + fromLat + "/" + fromLng + "/", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("maps/places/" + q + "/" + fromLat + "/" + fromLng + "/", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        }
    }

    /**
     * searchString also goes into the path as given, after q. The reply is parsed into a model,
     * and failures are logged with the full path including the search text.
     */
    public PredictionsResponseModel getPredictions(String q, String searchString, Map<String, String> params) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiGetRequest("maps/predictions/" + q + "/" + searchString + "/", ClientApiManager.buildQueryString(params), true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("maps/predictions", okResponse, body);

            PredictionsResponseModel response = new Gson().fromJson(body, PredictionsResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("maps/predictions", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("maps/predictions/" + q + "/" + searchString + "/", ClientApiManager.buildQueryString(params), responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("maps/predictions/" + q + "/" + searchString + "/", ClientApiManager.buildQueryString(params), responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("maps/predictions/" + q + "/" + searchString + "/", ClientApiManager.buildQueryString(params), responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Builds its own URL from the environment preference and the custom wapi override, then sends
     * one GET with the shared headers. It does not re-authenticate, repeat or update Crashlytics
     * keys.
     */
    public PingResponseModel ping() {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // Get current environment (production, development, etc)
            SharedPreferences prefs = PreferencesProvider.get(context, "Dalratro_speakeasy");
            // The URL is rebuilt from the environment preference rather than taken from
            // wapiBaseUrl. Keep this switch in line with configureEndpoints.
            int clientapiEnv = prefs.getInt("clientapi_env", EnvironmentDefaults.DEFAULT);
            // Every case, the default included, assigns this variable, so it is set before use
            // whatever clientapi_env holds.
            String wapiPingEndpoint;

            // Get ping endpoint of current environment
            switch (clientapiEnv) {
                case 0:
                    wapiPingEndpoint = context.getString(R.string.client_api_url) + context.getString(R.string.client_api_version) + "ping";
                    break;
                case 1:
                    wapiPingEndpoint = context.getString(R.string.client_api_url_stage) + context.getString(R.string.client_api_version) + "ping";
                    break;
                case 2:
                    wapiPingEndpoint = context.getString(R.string.client_api_url_dev) + context.getString(R.string.client_api_version) + "ping";
                    break;
                case 3:
                    wapiPingEndpoint = context.getString(R.string.client_api_url_qa) + context.getString(R.string.client_api_version) + "ping";
                    break;
                case 4:
                    wapiPingEndpoint = context.getString(R.string.client_api_url_pilot) + context.getString(R.string.client_api_version) + "ping";
                    break;
                case 5:
                    wapiPingEndpoint = context.getString(R.string.client_api_url_dev_irl) + context.getString(R.string.client_api_version) + "ping";
                    break;
                case 6:
                    wapiPingEndpoint = context.getString(R.string.client_api_url_dev_local) + context.getString(R.string.client_api_version) + "ping";
                    break;
                default:
                    wapiPingEndpoint = context.getString(R.string.client_api_url) + context.getString(R.string.client_api_version) + "ping";
                    break;
            }

            // A custom wapi endpoint (Speakeasy) serves the ping too, as it serves every other
            // wapi request.
            String customWapiEndpoint = prefs.getString("wapi_custom_endpoint", "");
            if (!customWapiEndpoint.isEmpty()) {
                wapiPingEndpoint = customWapiEndpoint + "ping";
            }

            String url = wapiPingEndpoint;

            if (BuildInfo.INSTANCE.isBetaBuild()) {
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("Checking: ").append(url);
            }

            Request okRequest = buildRequest(url).build();

            // The timer here starts before execute, so the figure logged as JSON parsing also
            // covers the network call.
            long start = System.nanoTime();

            Response okResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(okRequest));

            responseCode = okResponse.code();
            headers = okResponse.message();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("ping", okResponse, body);

            // An empty body gives null, which is returned as it is.
            PingResponseModel response = new Gson().fromJson(body, PingResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("ping", timeNano);

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("ping", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("ping", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("ping", "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }

    }

    /**
     * queryParams is not sent. It serves only as the key under which PricingCache stores the
     * parsed model, null included. The JSON body goes to "aggregate/pricing" with true, so no
     * re-authentication happens.
     */
    public PricingResponseModel getPricing(String queryParams, String jsonParams) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            Response okResponse = wapiPostRequest("aggregate/pricing", jsonParams, true);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("aggregate/pricing", okResponse, body);

            PricingResponseModel response = new Gson().fromJson(body, PricingResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("aggregate/pricing", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            PricingCache.INSTANCE.storePricing(queryParams, response);

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("aggregate/pricing", jsonParams, responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("aggregate/pricing", jsonParams, responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("aggregate/pricing", jsonParams, responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Fetches the supported currencies. When a model is parsed, it stores them in CurrencyManager,
     * sets up the active currency and then fetches exchange rates with the same flag, so one call
     * makes two requests. The return value is the supported-currency model, unaffected by how the
     * rates request ends.
     */
    public SupportedResponseModel getSupportedCurrencies(boolean authenticated) {
        int responseCode = 0;
        String headers = "";
        String body = "";

        try {
            // An empty query gives a URL ending in "currency/supported?". authenticated decides
            // whether a 401 or 500 triggers re-authentication. The exchange-rate call below passes
            // the same flag.
            Response okResponse = wapiGetRequest("currency/supported", "", authenticated);

            responseCode = okResponse.code();
            headers = okResponse.message();

            // Begin measuring JSON parse time ----- ----- ----- ----- ----- ----- -----
            long start = System.nanoTime();

            body = okResponse.body().string();

            WapiEventTracker.INSTANCE.trackApiFailure("currency/supported", okResponse, body);

            SupportedResponseModel response = new Gson().fromJson(body, SupportedResponseModel.class);

            okResponse.body().close();

            long timeNano = System.nanoTime() - start;

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("JSON Parsing took: ").append(timeNano / 1000000).append(" ms");

            logJsonParseTime("currency/supported", timeNano);
            // End measuring JSON parse time ------- ------- ------- ------- -------

            if (response == null) {
                // With an empty body CurrencyManager is left as it was, and no exchange-rate
                // request is made.
                return null;
            }

            // currencyQueryParams reads CurrencyManager when getExchangeRates builds its query,
            // which happens after these three calls. initCurrency and loadActiveCurrency run
            // before any rates arrive.
            CurrencyManager.INSTANCE.setSupportedCurrencies(response.getResult());

            CurrencyManager.INSTANCE.initCurrency(context);
            CurrencyManager.INSTANCE.loadActiveCurrency(context);
            // Ping exchangeRates endpoint
            getExchangeRates(authenticated);

            return response;

        } catch (SocketTimeoutException ste) {
            logRequestFailure("currency/supported", "", responseCode, headers, "SocketTimeoutException: " + ste.getMessage());
            return null;
        } catch (IOException ioe) {
            logRequestFailure("currency/supported", "", responseCode, headers, "IOException: " + ioe.getMessage());
            return null;
        } catch (JsonSyntaxException jse) {
            logRequestFailure("currency/supported", "", responseCode, headers, "JsonSyntaxException: " + jse.getMessage());
            AppLogger.INSTANCE.warn(logTag, "Bad data: " + body);
            return null;
        }
    }

    /**
     * Loads the supported currencies and with them the exchange rates, off the calling thread.
     * The listener is told only when rates came back, so a caller that retries from it does not
     * retry without end while the server has none.
     */
    public void loadExchangeRates(ExchangeRatesListener listener) {
        // Returns at once. The requests and the listener call happen on a pool thread, so a
        // listener that updates views has to post to the main thread itself. false allows one
        // re-authentication for each of the two requests.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            getSupportedCurrencies(false);
            // Rates are read from CurrencyManager after the calls rather than from a return value,
            // so the listener check depends on whatever CurrencyManager holds at that moment.
            ExchangeRatesResponseModel rates = CurrencyManager.INSTANCE.getExchangeRateData();
            if (listener != null && rates != null && rates.getResult() != null
                    && rates.getResult().getRates() != null && !rates.getResult().getRates().isEmpty()) {
                listener.onExchangeRatesLoaded();
            }
        });
    }
}
