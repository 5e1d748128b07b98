// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services maps
// (play-services-maps): makes marker images. Only fromResource, the one the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // This needs no maps initialisation first, unlike the library, where this factory fails
        // until the maps API is initialised.
        return new BitmapDescriptor(resourceId);
    }
}
