/*
 * Feeds push messages straight into the messaging service and checks what appears in the
 * notification manager. An ordinary message creates "push_channel" and shows one notification
 * whose tap opens the search screen. A message marked for Intercom, and a new token, are handed to
 * IntercomPushClient, whose RECORDED list is sliced from its earlier size.
 */
package com.dalratro.dalratro.infra

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.dalratro.dalratro.DalratroFirebaseMessagingService
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.search.ui.SearchActivityKt
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @Test
    fun messageHandedToTheServiceShowsANotificationThatOpensSearch() {
        val server = TestBackend.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // create() runs onCreate without binding, enough to call the handler methods directly.
            val service = Robolectric.buildService(DalratroFirebaseMessagingService::class.java).create().get()
            // RemoteMessage reads the "gcm.n." keys as the notification's title and body.
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("from", "travel-team")
                putString("gcm.n.title", "Fares dropped")
                putString("gcm.n.body", "New York to Boston from $12")
            }))

            val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel must exist before notifications on it can be shown.
            assertNotNull(notifications.getNotificationChannel("push_channel"))
            val manager = shadowOf(notifications)
            // single() also proves that exactly one notification was posted.
            val shown = manager.allNotifications.single()
            assertEquals("Fares dropped", shadowOf(shown).contentTitle)
            assertEquals("New York to Boston from $12", shadowOf(shown).contentText)
            // The pending intent's saved intent shows which activity a tap opens.
            assertEquals(SearchActivityKt::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

            // An Intercom push goes to Intercom and shows nothing here; a new token is sent on.
            val before = IntercomPushClient.RECORDED.size
            // The "receiver" value routes this message to Intercom.
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("receiver", "intercom_sdk") }))
            service.onNewToken("token-2")
            // Still one notification, so the Intercom push added none.
            assertEquals(1, manager.allNotifications.size)
            // Both calls reach Intercom in the order they were made.
            assertEquals(listOf("handlePush {receiver=intercom_sdk}", "sendTokenToIntercom token-2"),
                IntercomPushClient.RECORDED.drop(before))
        } finally {
            server.stop()
        }
    }
}
