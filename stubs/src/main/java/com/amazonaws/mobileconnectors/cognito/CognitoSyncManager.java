// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
// Datasets live in memory only (per identity pool, for the life of the process): get/put work
// locally. There is no remote copy, so synchronize() succeeds locally: on the main thread it
// hands the callback the records changed since the last sync. A dataset deleted meanwhile
// (wipeData) is reported through onDatasetDeleted; if the callback does not accept that, the
// sync fails with DataStorageException.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CognitoSyncManager {

    /** The calls made, in order, e.g. "openOrCreateDataset profile", "put profile firstName", "synchronize profile", "wipeData". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /** Per identity pool id, per dataset name: the dataset's records and the keys changed since the last sync. */
    private static final Map<String, Map<String, Stored>> STORE = new HashMap<>();

    private final CognitoCachingCredentialsProvider provider;
    private final String identityPoolId;

    /**
     * Context and region are ignored here. The SDK's manager uses the context for its local
     * database and the region to choose the service endpoint.
     */
    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        this.provider = provider;
        this.identityPoolId = provider == null ? null : provider.getIdentityPoolId();
    }

    public Dataset openOrCreateDataset(String datasetName) {
        RECORDED.add("openOrCreateDataset " + datasetName);
        synchronized (STORE) {
            Map<String, Stored> datasets = STORE.get(identityPoolId);
            if (datasets == null) {
                datasets = new HashMap<>();
                STORE.put(identityPoolId, datasets);
            }
            Stored stored = datasets.get(datasetName);
            if (stored == null) {
                stored = new Stored();
                datasets.put(datasetName, stored);
            }
            return new LocalDataset(identityPoolId, datasetName, stored);
        }
    }

    /** Deletes every local dataset of this identity pool and clears the credentials provider. */
    public void wipeData() {
        RECORDED.add("wipeData");
        synchronized (STORE) {
            STORE.remove(identityPoolId);
        }
        if (provider != null) {
            provider.clear();
        }
    }

    private static final class Stored {
        final Map<String, String> records = new LinkedHashMap<>();
        final Set<String> changed = new LinkedHashSet<>();
    }

    private static final class LocalDataset implements Dataset {
        private final String identityPoolId;
        private final String name;
        private final Stored stored;

        LocalDataset(String identityPoolId, String name, Stored stored) {
            this.identityPoolId = identityPoolId;
            this.name = name;
            this.stored = stored;
        }

        @Override
        public String get(String key) {
            synchronized (STORE) {
                return stored.records.get(key);
            }
        }

        @Override
        public void put(String key, String value) {
            RECORDED.add("put " + name + " " + key);
            synchronized (STORE) {
                String old = value == null ? stored.records.remove(key) : stored.records.put(key, value);
                if (!Objects.equals(old, value)) {
                    stored.changed.add(key);
                }
            }
        }

        @Override
        public void resolve(List<Record> remoteRecords) {
            RECORDED.add("resolve " + name);
            if (remoteRecords == null) {
                return;
            }
            for (Record record : remoteRecords) {
                if (record != null) {
                    put(record.getKey(), record.getValue());
                }
            }
        }

        /** True once the store no longer holds this dataset under its name (wiped since it was opened). */
        private boolean deleted() {
            Map<String, Stored> datasets = STORE.get(identityPoolId);
            return datasets == null || datasets.get(name) != stored;
        }

        @Override
        public void synchronize(final SyncCallback callback) {
            RECORDED.add("synchronize " + name);
            // Unlike the SDK, nothing is pushed or pulled, and onConflict and onDatasetsMerged are
            // never called. onSuccess gets the records changed locally since the last sync, where
            // the SDK passes the records updated from the remote copy.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean deleted;
                    synchronized (STORE) {
                        deleted = deleted();
                    }
                    if (deleted) {
                        if (!callback.onDatasetDeleted(LocalDataset.this, name)) {
                            callback.onFailure(new DataStorageException("Dataset " + name + " was deleted"));
                            return;
                        }
                        // Accepted: the local copy goes too.
                        synchronized (STORE) {
                            stored.records.clear();
                            stored.changed.clear();
                        }
                        callback.onSuccess(LocalDataset.this, new ArrayList<Record>());
                        return;
                    }
                    List<Record> updated = new ArrayList<>();
                    synchronized (STORE) {
                        for (String key : stored.changed) {
                            updated.add(new Record(key, stored.records.get(key)));
                        }
                        stored.changed.clear();
                    }
                    callback.onSuccess(LocalDataset.this, updated);
                }
            });
        }
    }
}
