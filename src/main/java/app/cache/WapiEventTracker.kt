/*
 * Queues analytics events as JSON objects in an in-memory list and sends the whole list in one
 * request. The track methods gather device, user and location values or error details, serialize
 * them with Gson, and pass the JSON text to addEvent. addEvent parses that text back into a
 * JsonObject and stamps it with the current time. Identify and checkout events flush right away,
 * while API failures and errors are only queued and go out with the next flush. The list is the
 * only shared state: callers append to it, and flushEvents reads and replaces it on a background
 * thread.
 */
package app.cache

import android.app.Activity
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.analytics.AnalyticsManager
import org.jetbrains.anko.doAsync
import okhttp3.Request as HttpRequest
import okhttp3.Response as HttpResponse
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalratro.dalratro.api.model.events.CheckoutEventRequestBody
import com.dalratro.dalratro.api.model.events.IdentifyEventRequestBody
import com.dalratro.dalratro.api.model.events.LocationModel
import com.dalratro.dalratro.api.model.events.WapiEventsModel
import okio.Buffer
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

object WapiEventTracker {

  private val TAG = javaClass.simpleName

  /**
   * Pending events in the order they were added; replaced by a fresh empty list after each flush.
   */
  private var events = ArrayList<WapiEventsModel>()

  init {
    events.clear()
  }

  /**
   * Takes the payload as JSON text. If it parses to something other than an object, such as an
   * array, asJsonObject throws IllegalStateException, and the event is logged and dropped rather
   * than queued with no data.
   */
  private fun addEvent(eventName: String, data: String) {
    if (BuildInfo.isBetaBuild) {
      StringBuilder().append("addEvent (").append(eventName).append("): ").append(data)
    }
    val eventModel = WapiEventsModel(eventName, System.currentTimeMillis(), null)
    val parser = JsonParser()
    try {
      val dataJson = parser.parse(data).asJsonObject
      eventModel.data = dataJson
    } catch (e: IllegalStateException) {
      AppLogger.logError("WapiEvents", "IllegalStateException: $e")
      return
    }
    events.add(eventModel)
  }

  /**
   * Returns null instead of an empty string when no operator name is reported, so Gson leaves the
   * carrier field out of the serialized event.
   */
  private fun getSimOperator(context: Context): String? {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val simOperatorName = telephonyManager.simOperatorName
    return if (simOperatorName.isNullOrEmpty())
      null
    else
      simOperatorName
  }

  fun trackIdentify(context: Activity,
                    source: String,
                    appsFlyerId: String?,
                    fcmToken: String?,
                    referrer: String?) {
    // Blank identifiers become null so Gson, which skips null fields by default, omits them
    // instead of sending empty strings.
    val safeappsFlyerId = if (appsFlyerId.isNullOrEmpty()) null else appsFlyerId
    val safe_fcmToken = if (fcmToken.isNullOrEmpty()) null else fcmToken
    val safeReferrer = if (referrer.isNullOrEmpty()) null else referrer

    val user_id = AnalyticsManager.getIdentityId()
    val user_segment_id = AnalyticsManager.getDomainUserId()
    val device_id = AnalyticsManager.getDomainUserId()
    val session_id = AnalyticsManager.getAdvertisingId()
    val user_device_info = AnalyticsManager.getDeviceName()
    val user_device_carrier = getSimOperator(context)
    val user_device_language = ContextUtils.getLanguageTag(context).lowercase()
    val user_localization_currency = CurrencyManager.activeCurrency
    val pingIpLocationModel = PingManager.getIpLocation()
    val locationModel = LocationModel(pingIpLocationModel)

    val eventData = IdentifyEventRequestBody(
        source,
        safeappsFlyerId, safe_fcmToken,
        user_id, user_segment_id, device_id, safeReferrer, session_id,
        user_device_info, user_device_carrier, user_device_language,
        user_localization_currency, locationModel)
    val gsonBuilder = GsonBuilder()
    // Without this, Gson would write characters such as <, > and & as unicode escapes in the JSON
    // text.
    gsonBuilder.disableHtmlEscaping()
    val gson = gsonBuilder.create()
    addEvent("user:action:identify", gson.toJson(eventData))
    // Sends the identify event at once, together with anything queued earlier by trackApiFailure
    // or trackError.
    flushEvents(context)
  }

  fun trackCheckout(
      context: Activity,
      fcmToken: String?,
      itinerary_id: String,
      link_type: String) {
    val safe_fcmToken = if (fcmToken.isNullOrEmpty()) null else fcmToken
    val user_id = AnalyticsManager.getIdentityId()
    val user_segment_id = AnalyticsManager.getDomainUserId()
    val device_id = AnalyticsManager.getDomainUserId()
    val session_id = AnalyticsManager.getAdvertisingId()
    val user_device_info = AnalyticsManager.getDeviceName()
    val user_device_carrier = getSimOperator(context)
    val user_device_language = ContextUtils.getLanguageTag(context).lowercase()
    val user_localization_currency = CurrencyManager.activeCurrency
    val user_location = PingManager.getIpLocation()
    val locationModel = LocationModel(user_location)

    // Unlike the identify body, the checkout body carries a fixed "android" value, the device
    // maker and the OS release string prefixed with "Android ".
    val eventData = CheckoutEventRequestBody(
        user_id, user_segment_id, device_id, safe_fcmToken,
        session_id, user_device_info, "android", Build.MANUFACTURER, "Android ${Build.VERSION.RELEASE}",
        user_device_carrier, user_device_language, user_localization_currency, locationModel,
        itinerary_id, link_type)
    val gsonBuilder = GsonBuilder()
    gsonBuilder.disableHtmlEscaping()
    val gson = gsonBuilder.create()
    addEvent("user:action:checkout", gson.toJson(eventData))
    flushEvents(context)
  }

  /**
   * Builds {"request": {"endpoint", "query"}, "response": {"body", "status"}}. The body is
   * embedded as a JSON object when it parses as one and otherwise as the raw string, so a
   * plain-text or HTML error page is still recorded.
   */
  private fun buildErrorPayload(response: HttpResponse, originalBodyAsString: String): String {
    val bodyJson: JsonObject? =
        try {
          val parser = JsonParser()

          parser.parse(originalBodyAsString).asJsonObject
        } catch (e: Exception) {
          null
        }

    val request = HashMap<String, Any>()
    val endPoint = response.request()
    request["endpoint"] = endPoint.url().toString()
    request["query"] = getRequestBody(response.request())
    val responseHash = HashMap<String, Any?>()
    responseHash["body"] = bodyJson ?: originalBodyAsString
    responseHash["status"] = response.code()
    val payloadHash = HashMap<String, Any>()
    payloadHash["request"] = request
    payloadHash["response"] = responseHash
    val gsonBuilder = GsonBuilder()
    gsonBuilder.disableHtmlEscaping()
    val gson = gsonBuilder.create()
    return gson.toJson(payloadHash)
  }

  /**
   * Returns "" for GET requests and whenever the body cannot be read or is not a JSON object.
   * Otherwise it returns the parsed JsonObject, so the error payload nests the request body as
   * JSON.
   */
  private fun getRequestBody(request: HttpRequest): Any {
    if ("GET" == request.method()) {
      return ""
    }
    try {
      // Copies the request and writes its body into an okio Buffer so it can be read back as UTF-8
      // text.
      val requestBody = request.newBuilder().build()
      val buffer = Buffer()
      val source = requestBody.body()!!
      source.writeTo(buffer)
      val requestAsString = buffer.readUtf8()
      val parser = JsonParser()
      try {
        val finalJson = parser.parse(requestAsString).asJsonObject
        return finalJson
      } catch (e: Exception) {
        return ""
      }
    } catch (e: IOException) {
      return ""
    }
  }

  fun trackApiFailure(endpoint: String, okHttpResponse: HttpResponse, bodyData: String) {
    // Only the listed endpoints produce an event, and any other endpoint returns here without
    // tracking anything. Most map to "error:android:wapi:" plus the endpoint with "/" turned into
    // "_", while the two trips endpoints use the "tix" prefix instead.
    val eventName =
        when (endpoint) {
          "psearch" -> {
            "error:android:wapi:psearch"
          }
          "auth" -> {
            "error:android:wapi:auth"
          }
          "ping" -> {
            "error:android:wapi:ping"
          }
          "itineraryinfo" -> {
            "error:android:wapi:itineraryinfo"
          }
          "tripinfo" -> {
            "error:android:wapi:tripinfo"
          }
          "live/link" -> {
            "error:android:wapi:live_link"
          }
          "trips" -> {
            "error:android:tix:trips"
          }
          "trips/ticket" -> {
            "error:android:tix:trips_ticket"
          }
          "carriers" -> {
            "error:android:wapi:carriers"
          }
          "stations" -> {
            "error:android:wapi:stations"
          }
          "currency/supported" -> {
            "error:android:wapi:currency_supported"
          }
          "currency/exchangerates" -> {
            "error:android:wapi:currency_exchangerates"
          }
          "travelalerts" -> {
            "error:android:wapi:travelalerts"
          }
          else -> {
            return
          }
        }
    // Only status 200 counts as success; any other code, including other 2xx codes, is recorded.
    if (okHttpResponse.code() == 200) {
      return
    }
    val errorPayload = buildErrorPayload(okHttpResponse, bodyData)
    if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(errorPayload)) {
      // The event is queued only and is sent with the next flushEvents call.
      addEvent(eventName, errorPayload)
    }
  }

  fun trackError(eventName: String, errorMessage: String) {
    val stacktrace: MutableList<String> = ArrayList()
    // A fresh Exception captures the current call stack, so the trace starts at trackError and
    // then lists its callers.
    val myException = Exception()
    for (elem in myException.stackTrace) {
      stacktrace.add(elem.toString())
    }
    val payloadHash = HashMap<String, Any?>()
    payloadHash["stacktrace"] = stacktrace
    payloadHash["message"] = errorMessage
    val gsonBuilder = GsonBuilder()
    gsonBuilder.disableHtmlEscaping()
    val gson = gsonBuilder.create()
    addEvent(eventName, gson.toJson(payloadHash))
  }

  /**
   * Returns without starting any background work when nothing is queued.
   */
  fun flushEvents(context: Activity) {
    if (events.isEmpty()) {
      return
    }

    doAsync {
      val gsonBuilder = GsonBuilder()
      gsonBuilder.disableHtmlEscaping()
      val gson = gsonBuilder.create()
      // The list is serialized before the send and replaced afterwards. The replacement happens
      // whether or not an application instance was found.
      val payload = gson.toJson(events)

      val dalratroApplication = BuildInfo.getDalratroApplication(context)
      dalratroApplication?.clientAPIManager?.getWapiEvents(payload)
      events = ArrayList()
    }
  }
}
