// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

import java.util.Date;

public class CognitoIdToken extends CognitoUserToken {

    public CognitoIdToken(String jwtToken) {
        super(jwtToken);
    }

    public String getJWTToken() {
        return getToken();
    }

    public Date getExpiration() {
        return dateClaim(getToken(), "exp");
    }
}
