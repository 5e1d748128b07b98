// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps
// (play-services-maps): a marker on the map; remove() takes it off its map.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the map does when a marker is removed (the stand-in GoogleMap forgets it). */
    public interface Owner {
        void onMarkerRemoved(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private boolean removed;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onMarkerRemoved(this);
        }
    }

    /** Stand-in only: the marker's image. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only: whether remove() was called or the map was cleared. */
    public boolean isRemoved() {
        return removed;
    }

    /** Called by the stand-in GoogleMap when it clears all markers. */
    public void markRemoved() {
        removed = true;
    }
}
