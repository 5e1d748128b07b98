// Stand-in for the AWS SDK for Android, Cognito Sync (com.amazonaws:aws-android-sdk-cognito).
// It records what it is given and sends nothing.
// Datasets live in memory only (per identity pool, for the life of the process): get/put work
// locally, and synchronize() fails at once with NetworkException, as the real SDK does when it
// has no network.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.exceptions.NetworkException;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CognitoSyncManager {

    /** The calls made, in order, e.g. "openOrCreateDataset profile", "put profile firstName", "synchronize profile", "wipeData". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /** Per identity pool id, per dataset name: the records. */
    private static final Map<String, Map<String, Map<String, String>>> STORE = new HashMap<>();

    private final CognitoCachingCredentialsProvider provider;
    private final String identityPoolId;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        this.provider = provider;
        this.identityPoolId = provider == null ? null : provider.getIdentityPoolId();
    }

    public Dataset openOrCreateDataset(String datasetName) {
        RECORDED.add("openOrCreateDataset " + datasetName);
        synchronized (STORE) {
            Map<String, Map<String, String>> datasets = STORE.get(identityPoolId);
            if (datasets == null) {
                datasets = new HashMap<>();
                STORE.put(identityPoolId, datasets);
            }
            Map<String, String> records = datasets.get(datasetName);
            if (records == null) {
                records = new LinkedHashMap<>();
                datasets.put(datasetName, records);
            }
            return new LocalDataset(datasetName, records);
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

    private static final class LocalDataset implements Dataset {
        private final String name;
        private final Map<String, String> records;

        LocalDataset(String name, Map<String, String> records) {
            this.name = name;
            this.records = records;
        }

        @Override
        public String get(String key) {
            synchronized (STORE) {
                return records.get(key);
            }
        }

        @Override
        public void put(String key, String value) {
            RECORDED.add("put " + name + " " + key);
            synchronized (STORE) {
                if (value == null) {
                    records.remove(key);
                } else {
                    records.put(key, value);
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

        @Override
        public void synchronize(SyncCallback callback) {
            RECORDED.add("synchronize " + name);
            callback.onFailure(new NetworkException("Network connectivity unavailable."));
        }
    }
}
