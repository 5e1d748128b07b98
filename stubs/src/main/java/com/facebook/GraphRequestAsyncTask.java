// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

import java.util.Collections;
import java.util.List;

/** What executeAsync returns: the requests it was given (none of them is sent). */
public class GraphRequestAsyncTask {

    private final List<GraphRequest> requests;

    GraphRequestAsyncTask(List<GraphRequest> requests) {
        this.requests = Collections.unmodifiableList(requests);
    }

    public List<GraphRequest> getRequests() {
        return requests;
    }
}
