// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoRefreshToken;

import java.util.Date;

public class CognitoUserSession {

    private final CognitoIdToken idToken;
    private final CognitoAccessToken accessToken;

    /**
     * The refresh token is dropped here. The SDK's session keeps it and returns it from
     * getRefreshToken.
     */
    public CognitoUserSession(CognitoIdToken idToken, CognitoAccessToken accessToken, CognitoRefreshToken refreshToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    public CognitoIdToken getIdToken() {
        return idToken;
    }

    public CognitoAccessToken getAccessToken() {
        return accessToken;
    }

    /** The "username" claim of the access token, or null. */
    public String getUsername() {
        return accessToken == null ? null : accessToken.getUsername();
    }

    /** True while the id and access tokens exist and the access token has not expired. */
    public boolean isValid() {
        if (idToken == null || accessToken == null) {
            return false;
        }
        Date expiration = accessToken.getExpiration();
        return expiration != null && expiration.after(new Date());
    }
}
