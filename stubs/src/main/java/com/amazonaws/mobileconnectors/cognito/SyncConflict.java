// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
// There is no remote copy to differ from, so the stand-in never reports a conflict.
package com.amazonaws.mobileconnectors.cognito;

public final class SyncConflict {

    private final Record remoteRecord;

    /**
     * The local record is dropped here. The SDK's conflict keeps it and can also resolve with the
     * local record or with a new value.
     */
    public SyncConflict(Record remoteRecord, Record localRecord) {
        this.remoteRecord = remoteRecord;
    }

    public String getKey() {
        return remoteRecord.getKey();
    }

    public Record resolveWithRemoteRecord() {
        return remoteRecord;
    }
}
