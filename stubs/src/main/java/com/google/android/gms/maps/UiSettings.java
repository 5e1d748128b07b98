// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps
// (play-services-maps): the map's own controls and gestures. Only the scroll gesture setting is
// recorded (default as the library); the other setters do nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
