// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
// There is no remote copy to differ from, so the stand-in never reports a conflict.
package com.amazonaws.mobileconnectors.cognito;

public final class SyncConflict {

    private final Record remoteRecord;
    private final Record localRecord;

    public SyncConflict(Record remoteRecord, Record localRecord) {
        this.remoteRecord = remoteRecord;
        this.localRecord = localRecord;
    }

    public String getKey() {
        return remoteRecord.getKey();
    }

    public Record getRemoteRecord() {
        return remoteRecord;
    }

    public Record getLocalRecord() {
        return localRecord;
    }

    public Record resolveWithRemoteRecord() {
        return remoteRecord;
    }

    public Record resolveWithLocalRecord() {
        return localRecord;
    }
}
