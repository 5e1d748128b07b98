/*
 * Copies analytics callbacks into Firebase Crashlytics crash-report metadata: custom keys, the
 * user id, and breadcrumb log lines that are attached to later crash reports. onInitialize records
 * the system locale, the density bucket and the installed Google Play services version, and
 * onFlush adds app version and build lines. Identity and ping callbacks overwrite keys as new
 * values arrive. All state lives in the FirebaseCrashlytics singleton, fetched on each call. The
 * referrer, feedback-event and email callbacks record nothing, and structured and app events are
 * logged only in beta builds.
 */
package analytics

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalratro.dalratro.model.ping.PingResponseModel
import androidx.core.content.pm.PackageInfoCompat as PackageVersions
import events.AppEvent
import app.analytics.AnalyticsListener
import app.analytics.FeedbackEvent
import app.util2.BuildInfo
import app.util2.ContextUtils

class CrashlyticsLogger : AnalyticsListener {

    private val tag = CrashlyticsLogger::class.java.simpleName

    /**
     * Stores the locale tag and density bucket as custom keys so each later crash report shows
     * them; setting the same key again replaces the earlier value.
     */
    private fun logDeviceInfo(context: Context) {
        val systemLocale = ContextUtils.getLanguageTag(context)
        val densityName = ContextUtils.getDensityBucket(context)

        FirebaseCrashlytics.getInstance().setCustomKey("SYSTEM_LOCALE", systemLocale)
        FirebaseCrashlytics.getInstance().setCustomKey("DENSITY_NAME", densityName)

        if (BuildInfo.isBetaBuild) {
            "SYSTEM_LOCALE: $systemLocale"
            "DENSITY_NAME: $densityName"
        }
    }

    private fun logPlayServicesInfo(context: Context) {
        val playServicesVersion: Long
        val playServicesName: String?
        try {
            // Flags 0 asks for basic package info only; if Play services is not installed this
            // throws NameNotFoundException and neither Play services key is set.
            val pInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
            // PackageInfoCompat gives one long version code across API levels, read from
            // longVersionCode on API 28 and later and from versionCode before that.
            playServicesVersion = PackageVersions.getLongVersionCode(pInfo)
            playServicesName = pInfo.versionName

            FirebaseCrashlytics.getInstance().setCustomKey("PLAY_SERVICES_VERSION", playServicesVersion.toString())
            FirebaseCrashlytics.getInstance().setCustomKey("PLAY_SERVICES_NAME", playServicesName)

            if (BuildInfo.isBetaBuild) {
                "PLAY_SERVICES_VERSION: $playServicesVersion"
                "PLAY_SERVICES_NAME: $playServicesName"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package only prints the stack trace, so onInitialize still completes.
            e.printStackTrace()
        }

    }

    /**
     * log() adds a breadcrumb line that is uploaded with the next crash report, not sent on its
     * own.
     */
    private fun logMessage(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
        if (BuildInfo.isBetaBuild) {
            "logString: $message"
        }
    }

    override fun onInitialize(context: Context) {
        // Logged before the device keys are set, so this breadcrumb comes first in the report's
        // log.
        logMessage("Setup CrashlyticsLogger")

        logDeviceInfo(context)
        logPlayServicesInfo(context)
    }

    override fun onFlush() {
        logMessage("App Version: ${BuildInfo.versionName}")
        logMessage("App Build: ${BuildInfo.buildNumber}")
    }

    override fun onReferrer(referrer: String) {
        // no-op
    }

    /**
     * One id fills both custom keys and the Crashlytics user id, so crashes can be searched by
     * that user.
     */
    override fun onDomainUserIdChanged(domainUserId: String) {
        FirebaseCrashlytics.getInstance().setCustomKey("DOMAIN_USER_ID", domainUserId)
        FirebaseCrashlytics.getInstance().setCustomKey("NETWORK_USER_ID", domainUserId)

        FirebaseCrashlytics.getInstance().setUserId(domainUserId)

        if (BuildInfo.isBetaBuild) {
            "DOMAIN_USER_ID: $domainUserId"
            "NETWORK_USER_ID: $domainUserId"
        }
    }

    override fun onIdentityIdChanged(identityId: String?) {
        // A null id leaves any earlier IDENTITY_ID key in place rather than clearing it.
        if (identityId != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("IDENTITY_ID", identityId)
        }
        if (BuildInfo.isBetaBuild) {
            "IDENTITY_ID: $identityId"
        }
    }

    override fun onScreenView(screenName: String) {
        logMessage("trackScreen: $screenName")
    }

    /**
     * Release builds drop structured events; only beta builds keep them as breadcrumbs.
     */
    override fun onStructuredEvent(se_category: String, se_action: String, se_label: String, se_property: String) {
        if (BuildInfo.isBetaBuild) {
            logMessage("Event: $se_category $se_action $se_label $se_property")
        }
    }

    override fun onEvent(event: FeedbackEvent) {
    }

    override fun onUserEmail(email: String) {
        // no-op
    }

    override fun onAppEvent(event: AppEvent) {
        if (BuildInfo.isBetaBuild) {
            // A null payload produces the line "trackSpEvent: null".
            logMessage("trackSpEvent: ${event.payload?.name}")
        }
    }

    override fun onPingResponse(ping: PingResponseModel) {
        // Each missing part of the ping result stores an empty string, so a null result overwrites
        // all four earlier location keys with "".
        FirebaseCrashlytics.getInstance().setCustomKey("PUBLIC_IP", ping.result?.ipLocation?.publicIp ?: "")
        FirebaseCrashlytics.getInstance().setCustomKey("CITY", ping.result?.ipLocation?.city ?: "")
        FirebaseCrashlytics.getInstance().setCustomKey("STATE", ping.result?.ipLocation?.state ?: "")
        FirebaseCrashlytics.getInstance().setCustomKey("COUNTRY", ping.result?.ipLocation?.country ?: "")

        if (BuildInfo.isBetaBuild) {
            "PUBLIC_IP: ${ping.result?.ipLocation?.publicIp}"
            "CITY: ${ping.result?.ipLocation?.city}"
            "CITY: ${ping.result?.ipLocation?.state}"
            "COUNTRY: ${ping.result?.ipLocation?.country}"
        }
    }

}
