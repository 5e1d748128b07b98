// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk).
// It records what it is given and sends nothing.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /** One logged in-app event: its name and a copy of its values. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    /** Every logEvent call, in order. */
    public static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());
    /** The other calls, in order, e.g. "init KEY", "setCustomerUserId ID", "start". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** The dev key and listener given to init (the listener is never called), and the ids set. */
    public volatile String devKey;
    public volatile AppsFlyerConversionListener conversionListener;
    public volatile String customerUserId;
    public volatile boolean debugLog;

    protected AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionDataListener, Context context) {
        devKey = key;
        conversionListener = conversionDataListener;
        RECORDED.add("init " + key);
        return this;
    }

    public void start(Context context) {
        RECORDED.add("start");
    }

    public void setDebugLog(boolean shouldEnable) {
        debugLog = shouldEnable;
        RECORDED.add("setDebugLog " + shouldEnable);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        RECORDED.add("setCustomerUserId " + id);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        EVENTS.add(new LoggedEvent(eventName,
                eventValues == null ? null : new LinkedHashMap<String, Object>(eventValues)));
    }
}
