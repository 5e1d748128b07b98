// Stand-in for the Firebase Analytics SDK (com.google.firebase:firebase-analytics).
// It records what it is given and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    /** Every logEvent call, in order. */
    public static final List<LoggedEvent> RECORDED = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        RECORDED.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }
}
