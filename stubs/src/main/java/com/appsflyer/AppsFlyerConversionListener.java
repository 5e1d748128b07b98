// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk).
// It records what it is given and sends nothing; the stand-in never calls this listener, because
// attribution data only ever comes from the AppsFlyer servers.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
