// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
