// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk).
// It records what it is given and sends nothing.
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";

    protected AFInAppEventType() {
    }
}
