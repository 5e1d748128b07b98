// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
// executeAsync() records the request and answers its callback on the main thread. A GET of
// "me" with a valid token from the stand-in LoginManager is answered from the token's own
// claims (the requested "fields", default "id,name"); anything else gets the error response
// the real SDK gives when the Graph API cannot be reached.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import stubs.LocalJwt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GraphRequest {

    /** Every request handed to executeAsync, in order. */
    public static final List<GraphRequest> RECORDED = Collections.synchronizedList(new ArrayList<GraphRequest>());

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject obj, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final Callback getCallback() {
        return callback;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final GraphRequestAsyncTask executeAsync() {
        RECORDED.add(this);
        final Callback target = callback;
        if (target != null) {
            JSONObject me = localMe();
            final GraphResponse response = me != null
                    ? new GraphResponse(this, null, me.toString(), me)
                    : new GraphResponse(this, null, new FacebookRequestError(null,
                    new FacebookException("Graph API not reachable: this stand-in sends no request")));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onCompleted(response);
                }
            });
        }
        return new GraphRequestAsyncTask();
    }

    /** The user fields a local token's claims hold ("id" is the claim "sub"). */
    private static final List<String> USER_FIELDS = Arrays.asList("id", "name", "first_name", "last_name", "email");

    /** The "me" answer for a valid local token, or null. */
    private JSONObject localMe() {
        // Only a GET of exactly "me" is answered; a path such as "me/friends" or any POST gets the
        // unreachable-error response instead of a Graph API answer.
        if (!"me".equals(graphPath) || httpMethod != HttpMethod.GET || accessToken == null
                || accessToken.isExpired() || accessToken.getToken() == null) {
            return null;
        }
        JSONObject claims = LocalJwt.payload(accessToken.getToken());
        if (claims == null) {
            return null;
        }
        try {
            if (!"local-stand-in".equals(claims.optString("iss"))) {
                return null;
            }
            JSONObject me = new JSONObject();
            String fields = parameters == null ? "id,name" : parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                String key = field.trim();
                String claim = "id".equals(key) ? "sub" : key;
                // Fields outside USER_FIELDS, such as "picture", are dropped silently, where the
                // Graph API would return them; e.g. fields "id, email, picture" with claims sub
                // "42" and email "e" gives {"id":"42","email":"e"}, since each field is trimmed
                // and "id" reads the claim "sub".
                if (USER_FIELDS.contains(key) && claims.has(claim)) {
                    me.put(key, claims.get(claim));
                }
            }
            return me;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
    }

    /** A file or content attachment and its MIME type, passed as a request parameter. */
    public static final class ParcelableResourceWithMimeType<RESOURCE extends Parcelable> implements Parcelable {

        private final String mimeType;
        private final RESOURCE resource;

        public ParcelableResourceWithMimeType(RESOURCE resource, String mimeType) {
            this.mimeType = mimeType;
            this.resource = resource;
        }

        public String getMimeType() {
            return mimeType;
        }

        public RESOURCE getResource() {
            return resource;
        }

        @Override
        public int describeContents() {
            return Parcelable.CONTENTS_FILE_DESCRIPTOR;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mimeType);
            out.writeParcelable(resource, flags);
        }

        @SuppressWarnings("unchecked")
        private ParcelableResourceWithMimeType(Parcel source) {
            this.mimeType = source.readString();
            this.resource = (RESOURCE) source.readParcelable(ParcelableResourceWithMimeType.class.getClassLoader());
        }

        @SuppressWarnings("rawtypes")
        public static final Parcelable.Creator<ParcelableResourceWithMimeType> CREATOR =
                new Parcelable.Creator<ParcelableResourceWithMimeType>() {
                    @Override
                    public ParcelableResourceWithMimeType createFromParcel(Parcel source) {
                        return new ParcelableResourceWithMimeType(source);
                    }

                    @Override
                    public ParcelableResourceWithMimeType[] newArray(int size) {
                        return new ParcelableResourceWithMimeType[size];
                    }
                };
    }
}
