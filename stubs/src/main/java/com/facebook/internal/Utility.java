// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook.internal;

import android.net.Uri;

public final class Utility {

    private Utility() {
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    /** The SDK's default when the app has set no data processing options. */
    public static boolean isDataProcessingRestricted() {
        // Fixed false, even if the app set options through FacebookSdk.
        return false;
    }
}
