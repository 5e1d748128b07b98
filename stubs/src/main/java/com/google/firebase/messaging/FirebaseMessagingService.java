// Stand-in for the Firebase Cloud Messaging SDK (com.google.firebase:firebase-messaging).
// It records what it is given and sends nothing; messages reach a subclass only when something
// (a test) calls onMessageReceived / onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, while the SDK's service returns one to deliver messages.
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
