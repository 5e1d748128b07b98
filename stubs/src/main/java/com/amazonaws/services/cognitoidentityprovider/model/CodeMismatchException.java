// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
package com.amazonaws.services.cognitoidentityprovider.model;

public class CodeMismatchException extends AmazonCognitoIdentityProviderException {
    public CodeMismatchException(String message) {
        super(message);
    }
}
