// Stand-in for the Firebase Performance Monitoring SDK (com.google.firebase:firebase-perf).
// It records what it is given and sends nothing itself: execute() only runs the caller's own
// OkHttp call, as the real wrapper does, without reporting any timing.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Has only execute, while the SDK's wrapper also offers enqueue for asynchronous calls.
 */
public final class FirebasePerfOkHttpClient {

    /** The URL of every call run through execute(), in order. */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        RECORDED.add(String.valueOf(call.request().url()));
        return call.execute();
    }
}
