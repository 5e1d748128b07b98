// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
package com.amazonaws.mobileconnectors.cognito;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.List;

/**
 * This interface has only a few methods. The SDK's interface also has remove, getAll and delete,
 * among others.
 */
public interface Dataset {

    /** The local value of a record, or null. */
    String get(String key);

    /** Sets the local value of a record. */
    void put(String key, String value);

    /** Keeps the given records' values locally (a null value removes the record). */
    void resolve(List<Record> remoteRecords);

    /** Pushes local changes to the service and pulls remote ones. */
    void synchronize(SyncCallback callback);

    interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }
}
