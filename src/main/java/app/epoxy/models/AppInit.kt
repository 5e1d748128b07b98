/*
 * Runs the application's startup wiring when constructed: it registers Sift activity callbacks,
 * starts the Facebook SDK and ANR reporting, sets up Intercom, the default font, notification
 * channels and the carrier cache. Analytics trackers, AppsFlyer and Datadog are set up in one
 * coroutine on the main dispatcher, one after another. Datadog only starts if a server ping
 * enables it. The `FeatureFlags` decide whether Intercom runs, and beta builds turn on extra SDK
 * debug logging.
 */
package app.epoxy.models

import android.app.Activity
import android.app.Application
import android.os.Bundle
import anr.AnrReporter
import app.analytics.AnalyticsManager
import app.cache.CarrierCache
import app.fensatix.FensaTix
import com.facebook.LoggingBehavior as LogBehavior
import app.trips.TripReminderNotifier
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ConversionData
import app.util2.FeatureFlags
import analytics.CrashlyticsLogger
import analytics.SnowplowTracker
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.dalratro.dalratro.R
import com.dalratro.dalratro.DalratroApplication
import com.dalratro.dalratro.common.KeyManager
import com.dalratro.dalratro.model.ping.PingResponseModel
import concurrency.AppScopes
import concurrency.Threads
import consent.Consent
import io.github.inflationx.viewpump.ViewPump as Pump
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.intercom.android.sdk.Intercom
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import monitoring.Monitoring
import monitoring.Site
import monitoringconfig.Credentials
import monitoringconfig.MonitoringConfig
import org.greenrobot.eventbus.EventBus
import rum.Rum
import rum.RumConfig
import siftscience.android.Sift
import tracking.Options

/**
 * All setup happens in `init`, so building an instance is enough to start every service, and a
 * second instance would repeat the registrations.
 */
class AppInit(private val app: DalratroApplication, private val config: FeatureFlags) {

    /**
     * Used as the tag for every AppsFlyer listener log line.
     */
    private val logTag =  "AppsFlyerLib"

    /**
     * `setupTracking` only launches the coroutine work, so the Intercom, font and service steps
     * run without waiting for analytics, AppsFlyer or Datadog.
     */
    init {
        setupTracking()
        setupIntercom()
        setupFonts()
        initServices()
    }

    /**
     * `ViewPump` is initialised once for the whole app; the interceptor gives each inflated view
     * the Proxima Nova default font unless the view sets `R.attr.fontPath` itself.
     */
    private fun setupFonts() {
        val pump = Pump
        pump.init(
            pump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder().setDefaultFontPath("fonts/Proxima-Nova-Regular.otf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
    }

    private fun initServices() {
        startWeTracking()
        CarrierCache.clear()
    }

    /**
     * `init` must run before `setCustomerUserId` and `start`, so the listener and the advertising
     * ID are in place when AppsFlyer starts.
     */
    private suspend fun setupAppsFlyer() {
        if (BuildInfo.isBetaBuild) {
            AppsFlyerLib.getInstance().setDebugLog(true)
        }

        val conversionListener = object: AppsFlyerConversionListener {
            // Null conversion data is ignored. Otherwise the map is posted on the default EventBus
            // as `ConversionData`, and then each attribute is logged as key = value.
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                if (conversionData != null) {
                    EventBus.getDefault().post(ConversionData(conversionData))
                    for (attrName in conversionData.keys)
                        AppLogger.logInfo(logTag, "attribute: $attrName = ${conversionData[attrName]}")
                }
            }

            override fun onConversionDataFail(errorMessage: String?) {
                AppLogger.logError(logTag, "error onAttributionFailure :  $errorMessage")
            }

            // Open attribution is only logged and is not posted to the EventBus.
            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                if (attributionData != null) {
                    attributionData.forEach {
                        AppLogger.logInfo(logTag, "onAppOpen_attribute: ${it.key} = ${it.value}")
                    }
                }
            }

            // Logs the same message text as `onConversionDataFail`, so the two failures look alike
            // in the logs.
            override fun onAttributionFailure(errorMessage: String?) {
                AppLogger.logError(logTag, "error onAttributionFailure :  $errorMessage")
            }
        }

        AppsFlyerLib.getInstance().init(app.getString(R.string.appsflyer_key), conversionListener, app)
        AppsFlyerLib.getInstance().setCustomerUserId(AnalyticsManager.advertisingId)
        AppsFlyerLib.getInstance().start(app)
    }

    private suspend fun setupDatadog() {
        // With no client API manager, or a null ping, this returns and Datadog stays
        // uninitialized. The ping is a blocking network call, so it runs on the IO threads.
        val ping: PingResponseModel = withContext(Threads.io) { app.clientAPIManager?.ping() } ?: return

        // Datadog starts only if the ping lists the "datadog" capability and also carries Datadog
        // settings; otherwise nothing is set up.
        if (ping.result?.capabilities?.contains("datadog") == true &&
            ping.result.settings.datadog != null) {

            val env = if (BuildInfo.isBetaBuild) "dev" else "prod"
            val variant = BuildInfo.flavor
            val rumToken = "<RUM_APPLICATION_ID>"
            val config = MonitoringConfig.Builder(
                    trackNetworkRequests = true,
                    trackRUMEvents = true,
                    trackUserInteractions = true,
                    trackAnonymousUser = true).setSite(
                Site.US1
            ).withDefaults().withBatchDelay().withOptions(Options(false)).build()
            val credentials = Credentials("<CLIENT_TOKEN>", env, variant, rumToken)

            Monitoring.initialize(app, credentials, config, Consent.GRANTED)

            // The ping's `androidSampleRate` is multiplied by 100, so for example 0.25 becomes a
            // sample rate of 25.
            val rumConfig = RumConfig.Builder().sampleRate(ping.result.settings.datadog.androidSampleRate * 100).build()
            Rum.enable(rumConfig)
        }
    }

    /**
     * Only beta builds get Facebook debug mode and app event logging.
     */
    private fun setupFacebookDebug() {
        if(BuildInfo.isBetaBuild) {
            FacebookSdk.setIsDebugEnabled(true)
            FacebookSdk.addLoggingBehavior(LogBehavior.APP_EVENTS)
        }
    }

    /**
     * When the flag is off, Intercom is never initialised. Later calls to `Intercom.client()` from
     * other code would then find it unset.
     */
    private fun setupIntercom() {
        if (config.isIntercomEnabled) {
            Intercom.initialize(
                app, KeyManager.getInstance().getIntercomKey(), KeyManager.getInstance().getIntercomId()
            )
            Intercom.client().registerUnidentifiedUser()
        }
    }

    private fun startWeTracking() {
        TripReminderNotifier(app).createNotificationChannels()
    }

    private fun registerActivityCallbacks() {
        app.registerActivityLifecycleCallbacks(SiftLifecycleCallbacks())
    }

    /**
     * The steps inside the coroutine run in sequence, because each one is a suspend call. So
     * AppsFlyer starts only after the trackers are flushed, and Datadog waits for both and for its
     * ping.
     */
    private fun setupTracking() {
        registerActivityCallbacks()
        setupFacebookDebug()
        // ANR reports are kept and sent through the Facebook SDK, which must be set up first.
        FacebookSdk.sdkInitialize(app)
        FensaTix.enable()
        AnrReporter.start()

        AppScopes.global.launch(Threads.main) {
            setupDalratroTrackers()
            setupAppsFlyer()
            setupDatadog()
        }

    }

    /**
     * The trackers are registered with `AnalyticsManager` first and then flushed.
     */
    private suspend fun setupDalratroTrackers() {
        val trackers = arrayListOf(
            CrashlyticsLogger(),
            SnowplowTracker()
        )

        AnalyticsManager.initialize(app, trackers)
        AnalyticsManager.flush()
    }

    /**
     * Binds Sift to each activity. On create it opens Sift with the build's client key and secret
     * and starts collecting. It resumes and pauses with the activity and closes when the activity
     * is destroyed; the other callbacks do nothing.
     */
    private class SiftLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            Sift.pause()
        }

        override fun onActivityResumed(activity: Activity) {
            Sift.resume(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {
            Sift.close()
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            val config = Sift.Config.Builder()
                .withAccountId(BuildInfo.clientKey)
                .withBeaconKey(BuildInfo.clientSecret)
                .build()

            Sift.open(activity, config)
            Sift.collect()
        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }
    }
}
