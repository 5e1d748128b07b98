// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps
// (play-services-maps): a marker on the map. The stand-in map draws nothing, so remove() has
// nothing to take off.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
    }

    /** Stand-in only: the marker's image. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
