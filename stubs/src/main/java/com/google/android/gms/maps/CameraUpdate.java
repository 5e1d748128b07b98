// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps
// (play-services-maps): a camera change made by CameraUpdateFactory, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(GoogleMap map, CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition applyTo(GoogleMap map, CameraPosition current) {
        return change.apply(map, current);
    }
}
