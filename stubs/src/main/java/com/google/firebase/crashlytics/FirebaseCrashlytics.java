// Stand-in for the Firebase Crashlytics SDK (com.google.firebase:firebase-crashlytics).
// It records what it is given and sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** The custom keys set so far (a later value for a key replaces the earlier one). */
    public static final Map<String, String> CUSTOM_KEYS = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The log lines, in order. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    /** The user id last set, or null. */
    public static volatile String userId;

    private FirebaseCrashlytics() {
    }

    /**
     * Always returns one fixed instance, while the SDK's getInstance throws when the default
     * FirebaseApp has not been initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        CUSTOM_KEYS.put(key, value);
    }

    public void log(String message) {
        LOG.add(message);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
