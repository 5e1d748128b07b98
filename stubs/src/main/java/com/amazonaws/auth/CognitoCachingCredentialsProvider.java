// Stand-in for the AWS SDK for Android (com.amazonaws:aws-android-sdk-core).
// It records what it is given and sends nothing.
// No identity is ever fetched: there is no cached identity id, and refresh() fails as the real
// provider does when the Cognito service cannot be reached.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CognitoCachingCredentialsProvider {

    /** The calls made, in order, e.g. "setLogins [provider]", "clear", "refresh". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private final String identityPoolId;

    /**
     * context and region are ignored, while the SDK provider uses them for its local credential
     * cache and its Cognito endpoint.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public void setLogins(Map<String, String> logins) {
        RECORDED.add("setLogins " + (logins == null ? "[]" : logins.keySet()));
    }

    public void refresh() {
        RECORDED.add("refresh");
        throw new AmazonClientException("Unable to execute HTTP request: this stand-in sends no request");
    }

    public void clear() {
        RECORDED.add("clear");
    }
}
