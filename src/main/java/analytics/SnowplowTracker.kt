/*
 * Sends analytics callbacks to an event tracker that posts them over HTTPS to a collector URL read
 * from resources. onInitialize must run before the other callbacks: it builds the emitter, device
 * subject and tracker and registers the tracker through EventTracker.init. Every other method
 * reaches that shared tracker through EventTracker.instance(). Most callbacks become structured
 * events with category, action, label and property, while screen views and app events are sent as
 * their own event types and ping responses are ignored.
 */
package analytics

import android.content.Context
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.ping.PingResponseModel
import events.AppEvent
import events.ScreenViewEvent
import events.StructuredEventBuilder
import java.util.Locale
import kotlin.text.Regex
import tracker.DeviceSubject
import tracker.EventEmitter
import tracker.EventTracker
import tracker.Platform
import app.analytics.AnalyticsListener
import app.analytics.FeedbackEvent
import transport.Protocol
import transport.RequestMethod
import app.util2.BuildInfo

class SnowplowTracker : AnalyticsListener {

    private val tag = SnowplowTracker::class.java.simpleName

    /**
     * Every builder gets applicationContext rather than the passed context, so the long-lived
     * tracker holds no activity.
     */
    override fun onInitialize(context: Context) {
        "Setup Snowplow using: ${context.getString(R.string.snowplow_url)}"

        val appName = context.getString(R.string.dalratro_app_name)
        // Each single space becomes an underscore before lowercasing, so app name "My Trip" gives
        // app id "my_trip_android".
        val tracker = Regex(" ").replace(appName, "_").lowercase(Locale.ROOT)
        val appId = "${tracker}_android"

        "Setup Snowplow Tracker: $appId"

        // Create an Emitter
        val emitter = EventEmitter.Builder(context.getString(R.string.snowplow_url), context.applicationContext)
                .protocol(Protocol.HTTPS)
                .method(RequestMethod.POST)
                .build()

        // Create a Subject
        val subject = DeviceSubject.Builder()
                .context(context.applicationContext)
                .build()

        // Create a Tracker Builder
        val trackerBuilder = EventTracker.Builder(emitter, "com.example.travelapp", appId, context.applicationContext)
                .platform(Platform.Mobile)
                .subject(subject)
                .encodeBase64(true)

        // Create a Tracker
        EventTracker.init(trackerBuilder
                .sessionContext(true)
                .deviceContext(true)
                .build())
    }

    /**
     * Each flush records one app-launch event, with the version name as label and the build number
     * as property.
     */
    override fun onFlush() {
        // Track an App Launch event
        val appLaunch = StructuredEventBuilder.builder()
                .category("app_launch")
                .action("app_version")
                .label(BuildInfo.versionName)
                .property(BuildInfo.buildNumber)
                .build()
        EventTracker.instance().track(appLaunch)
    }

    /**
     * The install referrer travels in the property field, with the app version as label.
     */
    override fun onReferrer(referrer: String) {
        // Track a referrer
        val trackReferrer = StructuredEventBuilder.builder()
                .category("android_attribution")
                .action("app_install")
                .label(BuildInfo.versionName)
                .property(referrer)
                .build()
        EventTracker.instance().track(trackReferrer)
    }

    /**
     * Both ids are set on the shared subject, so every later event carries this user id.
     */
    override fun onDomainUserIdChanged(domainUserId: String) {
        // Set a user id
        EventTracker.instance().subject.setDomainUserId(domainUserId)
        EventTracker.instance().subject.setNetworkUserId(domainUserId)
    }

    override fun onIdentityIdChanged(identityId: String?) {
        //set a identity id
        EventTracker.instance().subject.setIdentityId(identityId)
    }

    override fun onScreenView(screenName: String) {
        // Track a screen view event
        val screenView = ScreenViewEvent.builder()
                .name(screenName)
                .build()
        EventTracker.instance().track(screenView)
    }

    override fun onStructuredEvent(se_category: String, se_action: String, se_label: String, se_property: String) {
        // Track a event
        val event = StructuredEventBuilder.builder()
                .category(se_category)
                .action(se_action)
                .label(se_label)
                .property(se_property)
                .build()

        EventTracker.instance().track(event)
    }

    override fun onUserEmail(email: String) {
        // Track a event
        val event = StructuredEventBuilder.builder()
                .category("checkout")
                .action("click")
                .label("submit")
                .property(email.lowercase())
                .value(0.0)
                .build()

        EventTracker.instance().track(event)
    }

    /**
     * Properties are serialized to a JSON string with a new Gson each call; null properties become
     * the text "null".
     */
    override fun onEvent(event: FeedbackEvent) {
        // Track a event
        val eventModel = StructuredEventBuilder.builder()
            .category(event.eventCategory)
            .action(event.eventAction)
            .label(event.eventName)
            .property(Gson().toJson(event.properties))
            .build()

        EventTracker.instance().track(eventModel)
    }

    /**
     * The AppEvent is already a tracker event, so it is sent without conversion.
     */
    override fun onAppEvent(event: AppEvent) {
        EventTracker.instance().track(event)
    }

    override fun onPingResponse(ping: PingResponseModel) {
        //no-op
    }

    /**
     * Session data exists because onInitialize turned on sessionContext(true).
     */
    fun getSessionId(): String {
        return EventTracker.instance().session.currentSessionId
    }

    fun getSessionIndex(): Int {
        return EventTracker.instance().session.sessionIndex
    }

}
