// Stand-in for com.google.maps.android.data.geojson.GeoJsonLayer of the Maps SDK utility library
// (com.google.maps.android:android-maps-utils), which draws on the real GoogleMap only. This one
// reads and parses the GeoJSON resource as the library does (IOException / JSONException when it
// cannot) and keeps the features off the stand-in map; only what the app calls.
package com.google.maps.android.data.geojson;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GeoJsonLayer {

    public GeoJsonLayer(GoogleMap map, int resourceId, Context context) throws IOException, JSONException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            // The parsed JSON is dropped, so no features are kept, unlike the library, which
            // builds them from it.
            new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Takes the layer's features off the map; nothing happens if they were never added. */
    public void removeLayerFromMap() {
    }
}
