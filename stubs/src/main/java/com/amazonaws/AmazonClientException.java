// Stand-in for the AWS SDK for Android (com.amazonaws:aws-android-sdk-core).
// It records what it is given and sends nothing.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
