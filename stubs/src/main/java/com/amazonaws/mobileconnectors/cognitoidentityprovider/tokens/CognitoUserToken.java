// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class CognitoUserToken {

    private final String token;

    public CognitoUserToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** A claim of a JWT's payload, or null when the token is not a JWT or lacks the claim. */
    static String claim(String jwt, String name) {
        if (jwt == null) {
            return null;
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return claims.has(name) ? claims.getString(name) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A seconds-since-epoch claim ("exp", "iat") as a Date, or null. */
    static Date dateClaim(String jwt, String name) {
        String value = claim(jwt, name);
        if (value == null) {
            return null;
        }
        try {
            return new Date(Long.parseLong(value) * 1000L);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
