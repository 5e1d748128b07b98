/*
 * Receives Firebase Cloud Messaging traffic for the app: incoming messages and new registration
 * tokens. A message whose data payload the Intercom push client recognises goes to that client,
 * and processing stops there. Any other message is shown to the user only if it carries a
 * notification payload, through showNotification, which opens the search screen on tap. Each new
 * token goes to registerIntercomToken, so the one intercomClient field serves both the receive
 * path and the token path.
 */
package com.dalratro.dalratro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalratro.dalratro.search.ui.SearchActivityKt;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public class DalratroFirebaseMessagingService extends FirebaseMessagingService {
    // From Android 8 on a notification is shown only on a channel.
    private static final String CHANNEL_ID = "push_channel";
    private final IntercomPushClient intercomClient = new IntercomPushClient();

    /**
     * Posts one notification that opens SearchActivityKt when tapped. FLAG_ACTIVITY_CLEAR_TOP
     * closes any activities above an existing instance of that screen in the task instead of
     * stacking a new copy, and setAutoCancel removes the notification once it is tapped.
     */
    private void showNotification(String title, String body) {
        Intent intent = new Intent(this, SearchActivityKt.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so on older devices flags stays 0 and only
        // FLAG_ONE_SHOT is passed below.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | flags);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notification_icon)
                        .setColor(ContextCompat.getColor(this, R.color.dalratro_notification))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. The channel is created before every post; creating
        // one whose id already exists does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.push_channel_description));
            notificationManager.createNotificationChannel(channel);
        }

        // Every post uses id 0, so a new message replaces one still on screen rather than adding a
        // second.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void registerIntercomToken(String token) {
        intercomClient.sendTokenToIntercom(getApplication(), token);
    }

    /**
     * A data-only message that Intercom does not claim produces nothing visible. For a
     * notification payload the title falls back to the app name string when absent; for example, a
     * payload with only a body shows the app name above that body. The body is passed on as it is,
     * even when null.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> pushData = remoteMessage.getData();
        if (pushData != null && intercomClient.isIntercomPush(pushData)) {
            // If this message is from Intercom, the SDK will handle it.
            intercomClient.handlePush(getApplication(), pushData);
            return;
        }

        new StringBuilder().append("From: ").append(remoteMessage.getFrom());

       // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder().append("Message data payload: ").append(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            new StringBuilder().append("Message Notification Body: ").append(remoteMessage.getNotification().getBody());
            String title = getString(R.string.dalratro_app_name);
            String body = remoteMessage.getNotification().getBody();
            if (remoteMessage.getNotification().getTitle() != null) {
                title = remoteMessage.getNotification().getTitle();
            }
            showNotification(title, body);
        }
    }

    /**
     * Runs when Firebase issues or rotates this device's token; forwarding it lets Intercom keep
     * addressing pushes to this device.
     */
    @Override
    public void onNewToken(String token) {
        new StringBuilder().append("Refreshed token: ").append(token);

        registerIntercomToken(token);
    }
}
