// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, HttpURLConnection connection, String rawResponse,
                         JSONObject graphObject) {
        // The connection and rawResponse are dropped here; the SDK keeps them for getConnection
        // and getRawResponse.
        this.request = request;
        this.graphObject = graphObject;
        this.error = null;
    }

    public GraphResponse(GraphRequest request, HttpURLConnection connection, FacebookRequestError error) {
        this.request = request;
        this.graphObject = null;
        this.error = error;
    }

    public final GraphRequest getRequest() {
        return request;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: -1, graphObject: " + graphObject + ", error: " + error + "}";
    }
}
