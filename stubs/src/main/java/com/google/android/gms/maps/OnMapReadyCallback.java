// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Play services maps
// (play-services-maps): receives the GoogleMap from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
