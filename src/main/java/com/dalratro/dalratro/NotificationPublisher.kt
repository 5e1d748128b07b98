/*
 * Posts a Notification carried in a broadcast Intent. onReceive reads the parcelable stored under
 * NOTIFICATION and, if it is present, shows it under the id stored under NOTIFICATION_ID.
 */
package com.dalratro.dalratro

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        intent.getParcelableExtra<Notification>(NOTIFICATION)?.let {
            // The id is read as a Long that defaults to 0 and is then truncated to Int.
            notificationManager.notify(intent.getLongExtra(NOTIFICATION_ID, 0).toInt(), it)
        }
    }

    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }
}
