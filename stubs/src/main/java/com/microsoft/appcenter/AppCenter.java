// Stand-in for the Visual Studio App Center SDK (com.microsoft.appcenter).
// It records what it is given and sends nothing.
package com.microsoft.appcenter;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppCenter {

    /** Every start call, as "start SECRET [Service, ...]". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /** The services started so far. */
    public static final List<Class<? extends AppCenterService>> STARTED_SERVICES =
            Collections.synchronizedList(new ArrayList<Class<? extends AppCenterService>>());

    private AppCenter() {
    }

    @SafeVarargs
    public static void start(Application application, String appSecret, Class<? extends AppCenterService>... services) {
        // The application is never read, so a null one is accepted, while the SDK logs an error
        // and starts nothing.
        List<String> names = new ArrayList<>();
        if (services != null) {
            for (Class<? extends AppCenterService> service : services) {
                if (service != null) {
                    names.add(service.getSimpleName());
                    if (!STARTED_SERVICES.contains(service)) {
                        STARTED_SERVICES.add(service);
                    }
                }
            }
        }
        RECORDED.add("start " + appSecret + " " + names);
    }
}
