/*
 * Describes an analytics back end that AnalyticsManager relays calls to. It has one callback each
 * for setup, feedback events, identity changes, flushing, referrer, screen views, ping responses,
 * structured events, email and app events.
 */
package app.analytics

import android.content.Context
import com.dalratro.dalratro.model.ping.PingResponseModel
import events.AppEvent

interface AnalyticsListener {
    fun onInitialize(context: Context)
    fun onEvent(event: FeedbackEvent)
    fun onDomainUserIdChanged(domainUserId: String)
    fun onIdentityIdChanged(identityId: String?)
    fun onFlush()
    fun onReferrer(referrer: String)
    fun onScreenView(screenName: String)
    fun onPingResponse(responseModel: PingResponseModel)
    fun onStructuredEvent(se_category: String, se_action: String, se_label: String, se_property: String)
    fun onUserEmail(email: String)
    fun onAppEvent(event: AppEvent)
}
