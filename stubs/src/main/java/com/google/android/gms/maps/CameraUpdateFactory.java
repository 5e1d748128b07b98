// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Play services maps
// (play-services-maps): the camera changes the app asks for. Fitting bounds uses the stand-in
// Projection's linear scale, so a bounds update gives the largest zoom at which the bounds fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(current.target, map.clampZoom(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(position.target, map.clampZoom(position.zoom), position.tilt, position.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(target, map.clampZoom(zoom), current.tilt, current.bearing));
    }

    /** As the library, needs the map laid out: IllegalStateException while its size is 0. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((map, current) -> {
            if (map.getWidth() == 0 || map.getHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            return fit(map, bounds, map.getPaddedWidth() - 2 * padding, map.getPaddedHeight() - 2 * padding);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((map, current) -> fit(map, bounds, width - 2 * padding, height - 2 * padding));
    }

    /**
     * Unlike the library, which fits bounds on its Mercator projection, the zoom here is log2 of
     * the available pixels over the span's pixels at zoom 0, and the smaller axis wins: at density
     * 1, 512 px across 360 degrees gives log2(512 / 256) = 1.
     */
    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double unitPixelsPerDegree = Projection.pixelsPerDegree(0f, map.getDensity());
        double zoomX = lngSpan > 0 ? log2(Math.max(width, 1) / (lngSpan * unitPixelsPerDegree)) : Double.MAX_VALUE;
        double zoomY = latSpan > 0 ? log2(Math.max(height, 1) / (latSpan * unitPixelsPerDegree)) : Double.MAX_VALUE;
        float zoom = map.clampZoom((float) Math.min(zoomX, zoomY));
        return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
