// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    /** The calls made, in order, e.g. "logEvent fb_mobile_search", "logPurchase 12.5 EUR", "flush". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private AppEventsLogger() {
    }

    /**
     * Ignores the context, from which the SDK's logger reads the app's Facebook app id.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        RECORDED.add("logEvent " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        RECORDED.add("logPurchase " + purchaseAmount + " " + currency);
    }

    public void flush() {
        RECORDED.add("flush");
    }
}
