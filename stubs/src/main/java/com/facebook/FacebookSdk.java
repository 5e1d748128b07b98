// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FacebookSdk {

    /** The calls that change settings, in order, e.g. "setIsDebugEnabled true". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only the context is kept; the SDK also reads the app id from the manifest and loads the
        // cached access token here.
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        RECORDED.add("sdkInitialize");
    }

    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new FacebookSdkNotInitializedException(
                    "The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return context;
    }

    /** The SDK's default: report progress every 64 KiB. */
    public static long getOnProgressThreshold() {
        return 65536L;
    }

    /** The SDK's default (nothing here turns it off). */
    public static boolean getAutoLogAppEventsEnabled() {
        return true;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        RECORDED.add("setIsDebugEnabled " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        RECORDED.add("addLoggingBehavior " + behavior);
    }
}
