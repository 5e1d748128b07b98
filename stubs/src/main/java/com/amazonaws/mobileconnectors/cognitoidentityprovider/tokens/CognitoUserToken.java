// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

import org.json.JSONObject;

import stubs.LocalJwt;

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
        // A token that is not a JWT gives null here, where the SDK's token getters throw
        // CognitoParameterInvalidException.
        JSONObject claims = LocalJwt.payload(jwt);
        if (claims == null) {
            return null;
        }
        try {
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
