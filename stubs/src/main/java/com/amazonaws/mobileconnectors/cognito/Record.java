// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognito;

/**
 * This record carries only a key and a value. The SDK's record also has a sync count, modified
 * dates and modified and deleted flags.
 */
public final class Record {

    private final String key;
    private final String value;

    Record(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "key:" + key + ",value:" + value;
    }
}
