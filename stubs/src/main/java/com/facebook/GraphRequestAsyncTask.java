// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

/** What executeAsync returns (none of the requests is sent). */
public class GraphRequestAsyncTask {

    /**
     * Not an AsyncTask here, unlike the SDK's, so it cannot be waited on or cancelled.
     */
    GraphRequestAsyncTask() {
    }
}
