// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps
// (play-services-maps): names the image a marker is drawn with (here: the drawable resource id).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable resource the descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
