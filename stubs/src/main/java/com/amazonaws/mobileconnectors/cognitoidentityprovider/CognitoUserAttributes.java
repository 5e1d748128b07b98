// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

public class CognitoUserAttributes {

    private final Map<String, String> userAttributes = new HashMap<>();

    public CognitoUserAttributes() {
    }

    public void addAttribute(String attributeName, String attributeValue) {
        if (attributeName == null) {
            return;
        }
        userAttributes.put(attributeName, attributeValue);
    }

    public Map<String, String> getAttributes() {
        return userAttributes;
    }
}
