// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// needs the Google Play services app on the device to deliver anything. Same names as the library;
// the location comes from the platform's own LocationManager. Sends nothing.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/** Entry point: hands out the fused location client. */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
