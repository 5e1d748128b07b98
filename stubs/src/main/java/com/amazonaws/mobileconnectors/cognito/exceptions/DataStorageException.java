// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognito.exceptions;

import com.amazonaws.AmazonClientException;

public class DataStorageException extends AmazonClientException {
    public DataStorageException(String message) {
        super(message);
    }

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
