// Stand-in for com.google.android.gms.maps.Projection of Google Play services maps
// (play-services-maps): converts between map coordinates and screen pixels of the map view.
// A simple linear (equirectangular) projection: the camera target sits at the centre of the
// padded map area and one degree is (256 dp * 2^zoom) / 360 pixels on both axes.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final float centerX;
    private final float centerY;
    private final double pixelsPerDegree;

    Projection(CameraPosition camera, float centerX, float centerY, float density) {
        this.camera = camera;
        this.centerX = centerX;
        this.centerY = centerY;
        this.pixelsPerDegree = pixelsPerDegree(camera.zoom, density);
    }

    static double pixelsPerDegree(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom) / 360.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - camera.target.longitude;
        if (dLng >= 180.0) dLng -= 360.0;
        if (dLng < -180.0) dLng += 360.0;
        double dLat = location.latitude - camera.target.latitude;
        return new Point((int) Math.round(centerX + dLng * pixelsPerDegree),
                (int) Math.round(centerY - dLat * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - centerY) / pixelsPerDegree,
                camera.target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
