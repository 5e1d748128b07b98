// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

public enum AccessTokenSource {
    NONE,
    FACEBOOK_APPLICATION_WEB,
    FACEBOOK_APPLICATION_NATIVE,
    FACEBOOK_APPLICATION_SERVICE,
    WEB_VIEW,
    CHROME_CUSTOM_TAB,
    TEST_USER,
    CLIENT_TOKEN,
    DEVICE_AUTH,
    INSTAGRAM_APPLICATION_WEB,
    INSTAGRAM_CUSTOM_CHROME_TAB,
    INSTAGRAM_WEB_VIEW
}
