// Stand-in for the Firebase Cloud Messaging SDK (com.google.firebase:firebase-messaging).
// It records what it is given and sends nothing: no device is ever registered, so no token exists.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseMessaging {

    /** The calls made, in order. */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    /**
     * Needs no initialized default FirebaseApp, unlike the SDK's getInstance, which throws without
     * one.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Fails as the real SDK does when it cannot reach the messaging service (the stand-in never
     * contacts it).
     */
    public Task<String> getToken() {
        RECORDED.add("getToken");
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
