/*
 * Holds the app-wide analytics identity (advertising id, domain user id, identity id, FCM token)
 * and relays each tracking call to every registered AnalyticsListener. initialize must run first.
 * It replaces the listener list, calls onInitialize on each listener, then looks up the
 * advertising id. A found id also becomes the domain user id and so reaches the listeners through
 * onDomainUserIdChanged. Until initialize runs the listener list is empty, so every dispatch
 * method does nothing. The FCM token is requested when the object is first used and is stored only
 * if the request succeeds.
 */
package app.analytics

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.messaging.FirebaseMessaging
import com.dalratro.dalratro.model.ping.PingResponseModel
import analytics.SnowplowTracker
import events.AppEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.resume

object AnalyticsManager {
    private val tag = this.javaClass.simpleName

    /**
     * An empty string means the id has not been fetched yet; the getter logs an error while it
     * stays empty.
     */
    private var cachedAdvertisingId = ""
    /**
     * Renaming the JVM getter avoids a signature clash with the explicit getAdvertisingId()
     * function further down.
     */
    @get:JvmName("advertisingIdValue")
    var advertisingId: String
        get() {
            if (cachedAdvertisingId.isEmpty()) {
                Log.e(tag, "Please call getAsyncAdvertisingId before using this function")
            }
            return cachedAdvertisingId
        }
        private set(advertisingId) {
            cachedAdvertisingId = advertisingId
        }

    /**
     * The id is looked up only while the cache is empty. This resumes with the cached value, which
     * stays empty if the lookup failed or returned no id. The lookup blocks, and the client refuses
     * to run on the main thread, so it runs on the IO dispatcher whatever thread the caller is on.
     */
    suspend fun fetchAdvertisingId(context: Context): String = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
            if (cachedAdvertisingId.isEmpty()) {
                var idInfo: AdvertisingIdClient.Info? = null
                // A failed lookup leaves the advertising id unset
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (e: GooglePlayServicesNotAvailableException) {
                } catch (e: GooglePlayServicesRepairableException) {
                } catch (e: IOException) {
                }
                // A found id is stored and also assigned to domainUserId, whose setter notifies
                // every listener.
                if (idInfo != null) {
                    val advertisingId: String? = idInfo.id
                    if (advertisingId != null) {
                        this@AnalyticsManager.advertisingId = advertisingId
                        domainUserId = advertisingId
                    }
                }
                if (idInfo != null) {
                    // The limit-ad-tracking flag is only logged; the id is stored whatever its
                    // value.
                    val isLimitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled()
                    Log.d(tag, "isLimitAdTrackingEnabled: $isLimitAdTrackingEnabled")
                }
            }
            // Resumes inside the block itself, so this coroutine never actually suspends here.
            continuation.resume(cachedAdvertisingId)
        }
    }

    private var cachedDomainUserId: String = ""
    @get:JvmName("domainUserIdValue")
    var domainUserId: String
        get() {
            return cachedDomainUserId
        }
        set(domainUserId) {
            cachedDomainUserId = domainUserId
            for (l in listeners) {
                l.onDomainUserIdChanged(domainUserId)
            }
        }

    private var cachedIdentityId: String? = null
    @get:JvmName("identityIdValue")
    var identityId: String?
        get() {
            return cachedIdentityId
        }
        set(identityId) {
            // Null is allowed and is passed on to the listeners as it is.
            cachedIdentityId = identityId
            for (l in listeners) {
                l.onIdentityIdChanged(identityId)
            }
        }

    private var cachedFcmToken: String? = null

    var fcmToken: String?
        get() {
            return cachedFcmToken
        }
        set(fcmToken) {
            cachedFcmToken = fcmToken
        }

    /**
     * initialize replaces this with the caller's list object itself, so later changes the caller
     * makes to that list also change who receives dispatches.
     */
    private var listeners = arrayListOf<AnalyticsListener>()

    /**
     * Runs on first access to the object. The token arrives later on the task callback, so
     * fcmToken is null until then and stays null if the request fails.
     */
    init {
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(tag, "Fetching FCM registration token failed", task.exception)
                        return@addOnCompleteListener
                    }
                    val token = task.result
                    fcmToken = token
                }
    }

    suspend fun initialize(context: Context, listeners: ArrayList<AnalyticsListener>) {
        // Listeners are set before the advertising-id lookup, so the domain-user-id change it
        // triggers reaches them.
        this.listeners = listeners

        this.listeners.forEach { l -> l.onInitialize(context)  }

        fetchAdvertisingId(context)
    }

    fun trackEvent(event: FeedbackEvent) {
        for (l in listeners) {
            l.onEvent(event)
        }
    }

    fun flush() {
        for (l in listeners) {
            l.onFlush()
        }
    }

    val firstEventId: String
        get() {
            // singleOrNull gives null when there is no SnowplowTracker or more than one, and then
            // the result is "".
            val tracker = listeners.singleOrNull { l -> l is SnowplowTracker }
            return if (tracker is SnowplowTracker) tracker.getSessionId() else ""
        }

    val firstEventValue: Int
        get() {
            val tracker = listeners.singleOrNull { l -> l is SnowplowTracker }
            // Falls back to -1 in the same cases: no SnowplowTracker, or more than one.
            return if (tracker is SnowplowTracker) tracker.getSessionIndex() else -1
        }

    fun setUserEmail(email: String) {
        for (l in listeners) {
            l.onUserEmail(email)
        }
    }

    fun trackStructuredEvent(se_category: String, se_action: String, se_label: String, se_property: String) {
        for (l in listeners) {
            l.onStructuredEvent(se_category, se_action, se_label, se_property)
        }
    }

    fun setReferrer(referrer: String) {
        for (l in listeners) {
            l.onReferrer(referrer)
        }
    }

    fun trackScreenView(name: String) {
        for (l in listeners) {
            l.onScreenView(name)
        }
    }

    fun dispatchPingResponse(responseModel: PingResponseModel?) {
        // A null response is dropped without notifying anyone.
        if (responseModel != null) {
            for (l in listeners) {
                l.onPingResponse(responseModel)
            }
        }
    }

    fun trackAppEvent(event: AppEvent) {
        for (l in listeners) {
            l.onAppEvent(event)
        }
    }

    // Callers read the properties in their Java forms too: getAdvertisingId(), getDomainUserId(),
    // getIdentityId().
    fun getAdvertisingId(): String = advertisingId

    fun getDomainUserId(): String = domainUserId

    fun getIdentityId(): String? = identityId

    /**
     * The device's maker and model, e.g. "Maker P5"; a model that already starts with the maker's
     * name is given alone.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase().startsWith(manufacturer.lowercase())) model else "$manufacturer $model"
    }
}
