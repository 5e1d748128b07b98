// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class NetworkException extends DataStorageException {
    public NetworkException(String message) {
        super(message);
    }
}
