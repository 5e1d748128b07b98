// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk).
// It records what it is given and sends nothing: no user is registered and no messenger opens.
package io.intercom.android.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Intercom {

    /** The calls made, in order, e.g. "initialize APP_ID", "updateUser {name=..}", "displayMessenger". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private static final Intercom CLIENT = new Intercom();

    /** The api key and app id given to initialize, or null. */
    public static volatile String apiKey;
    public static volatile String appId;

    protected Intercom() {
    }

    public static void initialize(Application application, String apiKey, String appId) {
        Intercom.apiKey = apiKey;
        Intercom.appId = appId;
        RECORDED.add("initialize " + appId);
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void registerUnidentifiedUser() {
        RECORDED.add("registerUnidentifiedUser");
    }

    public void updateUser(UserAttributes userAttributes) {
        RECORDED.add("updateUser " + (userAttributes == null ? null : userAttributes.toMap()));
    }

    public void displayMessenger() {
        RECORDED.add("displayMessenger");
    }

    public void handlePushMessage() {
        RECORDED.add("handlePushMessage");
    }
}
