// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk).
// It records what it is given and sends nothing: tokens are not sent to Intercom and pushes
// are not shown.
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IntercomPushClient {

    /** The calls made, in order, e.g. "sendTokenToIntercom TOKEN", "handlePush {..}". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    public IntercomPushClient() {
    }

    /** An Intercom push carries "receiver" = "intercom_sdk" in its data. */
    public boolean isIntercomPush(Map<String, String> message) {
        return message != null && "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
        RECORDED.add("handlePush " + message);
    }

    public void sendTokenToIntercom(Application application, String token) {
        RECORDED.add("sendTokenToIntercom " + token);
    }
}
