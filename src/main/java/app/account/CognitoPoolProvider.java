/*
 * Keeps static Cognito state shared by all callers: a user pool, a caching credentials provider, a
 * Sync manager built on that provider, and the session of the last pool sign-in. initialize builds
 * the three objects together from the environment number in preferences, so they always match one
 * environment, and setProviderLogin and refreshCredentials build them on demand. After a backend
 * sign-in the calls run as setProviderLogin, then refreshCredentials, then onLoginComplete to pull
 * the profile dataset.
 */
package app.account;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloudconfig.CloudConfig;
import app.util2.AppLogger;
import callbacks.AuthCallback;
import config.EnvironmentDefaults;
import prefs.PreferencesProvider;

/**
 * The app's one Cognito setup: the user pool that e-mail accounts sign up and sign in with, the
 * session of the signed-in pool user, and the Cognito identity whose Sync manager holds the
 * "profile" dataset (name, e-mail and billing details) that the profile screens read and write.
 *
 * Region, pool ids and client id follow the API environment picked in the developer settings
 * (Dalratro_speakeasy / clientapi_env), the same switch ClientApiManager reads, through
 * CloudConfig. Every member is static, so Java and Kotlin callers use it the same way.
 */
public final class CognitoPoolProvider {

    private static final String TAG = "CognitoPoolProvider";

    /** Login keys Cognito identity expects for each federated provider. */
    private static final String GOOGLE_LOGIN_KEY = "accounts.google.com";
    private static final String FACEBOOK_LOGIN_KEY = "graph.facebook.com";
    private static final String APPLE_LOGIN_KEY = "appleid.apple.com";

    /**
     * The three built objects stay null until the first initialize, and each initialize replaces
     * all of them, so a reference kept from before a reset still points at the previous
     * environment's objects.
     */
    private static CognitoUserPool userPool;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static CognitoSyncManager syncManager;
    /**
     * Written by saveSession, cleared by currentSession or by initialize with clearSession true;
     * every access is in a synchronized method.
     */
    private static CognitoUserSession session;
    /** "location/poolId" of the user pool: the login key for COGNITO tokens. */
    private static String cognitoProviderName = "";

    private CognitoPoolProvider() {
    }

    /**
     * Builds the pool, credentials provider and Sync manager for the environment chosen now.
     * With clearSession true the signed-in pool session is dropped and the local Sync data of the
     * previous identity is wiped first (an environment switch signs everyone out).
     */
    public static synchronized void initialize(Context context, boolean clearSession) {
        // The AWS objects built below outlive any screen, so they get the application context; a
        // context whose getApplicationContext is null is used as passed.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // The wipe has to happen before syncManager is replaced below; afterwards the reference
        // would lead to the new manager and the old identity's local data would remain.
        if (clearSession) {
            session = null;
            if (syncManager != null) {
                syncManager.wipeData();
            }
        }

        // The stored environment number picks every id and the region below;
        // EnvironmentDefaults.DEFAULT applies when nothing is stored.
        int env = PreferencesProvider.getPreferences(appContext, "Dalratro_speakeasy")
                .getInt("clientapi_env", EnvironmentDefaults.DEFAULT);
        Regions region = CloudConfig.Environment.getAwsRegion(appContext, env);

        // getApiKey's value goes in as the app client id, and the null is the client secret, so
        // the pool client signs in without one.
        userPool = new CognitoUserPool(appContext,
                CloudConfig.Environment.getCognitoUserPoolId(appContext, env),
                CloudConfig.Environment.getApiKey(appContext, env),
                null,
                region);
        // The caching provider keeps the identity id and credentials on the device between
        // launches, so after a restart Sync works on the same identity.
        credentialsProvider = new CognitoCachingCredentialsProvider(appContext,
                CloudConfig.Environment.getCognitoIdentityPoolId(appContext, env),
                region);
        syncManager = new CognitoSyncManager(appContext, region, credentialsProvider);
        cognitoProviderName = CloudConfig.Environment.getCognitoProviderName(appContext, env);
    }

    /** Rebuilds everything for the environment now selected (developer settings). */
    public static void reset(Context context, boolean clearSession) {
        initialize(context, clearSession);
    }

    // ----- user pool -----

    public static CognitoUserPool userPool() {
        return userPool;
    }

    /**
     * getUserPool and getPool are aliases of userPool and give the same pool, null before
     * initialize.
     */
    public static CognitoUserPool getUserPool() {
        return userPool();
    }

    public static CognitoUserPool getPool() {
        return userPool();
    }

    /** Keeps the session of a successful pool sign-in. */
    public static synchronized void saveSession(CognitoUserSession userSession) {
        session = userSession;
    }

    /**
     * The saved session while its user is still the pool's current user; null once that user
     * signed out (or nobody signed in).
     */
    public static synchronized CognitoUserSession currentSession() {
        if (session == null || userPool == null) {
            return null;
        }
        CognitoUser current = userPool.getCurrentUser();
        String currentId = current != null ? current.getUserId() : null;
        // Example: a session saved for user "u1" is dropped once the current user id is "u2" or
        // null, and the drop sticks until saveSession runs again, even if "u1" becomes current.
        if (currentId == null || !currentId.equals(session.getUsername())) {
            session = null;
        }
        return session;
    }

    // ----- Cognito Sync -----

    public static CognitoSyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * syncManager and getCognitoSyncManager are aliases of getSyncManager.
     */
    public static CognitoSyncManager syncManager() {
        return getSyncManager();
    }

    public static CognitoSyncManager getCognitoSyncManager() {
        return getSyncManager();
    }

    // ----- federated identity (after the app backend accepted a sign-in) -----

    /**
     * Hands the provider token to the Cognito identity, so Sync works on the signed-in user's
     * data. The identity id the backend's auth answer carried is kept in AuthCache.
     */
    public static synchronized void setProviderLogin(Context context, String identity,
                                                     AccountManager.Provider provider, String token) {
        // Callers that arrive before any initialize get the objects built on the spot, without
        // clearing a session or wiping data.
        if (credentialsProvider == null) {
            initialize(context, false);
        }

        String key;
        // Each provider maps to the logins key Cognito identity checks its token against; COGNITO
        // uses the pool's own provider name, and an unlisted provider returns leaving the current
        // logins as they are.
        switch (provider) {
            case COGNITO:
                key = cognitoProviderName;
                break;
            case GOOGLE:
                key = GOOGLE_LOGIN_KEY;
                break;
            case FACEBOOK:
                key = FACEBOOK_LOGIN_KEY;
                break;
            case APPLE:
                key = APPLE_LOGIN_KEY;
                break;
            default:
                return;
        }
        // setLogins receives only this one entry, so a token set earlier for another provider is
        // not passed along with it.
        Map<String, String> logins = new HashMap<>();
        logins.put(key, token);
        credentialsProvider.setLogins(logins);
    }

    /**
     * Fetches AWS credentials for the logins just set. Runs on the caller's thread (the
     * background auth task). A failure only loses cloud sync: the local dataset keeps working,
     * so it is logged and the sign-in goes on.
     */
    public static void refreshCredentials(AuthCallback callback, Context context) {
        if (credentialsProvider == null) {
            initialize(context, false);
        }
        try {
            // refresh does its network work synchronously on this thread, so this method must not
            // be called from the main thread.
            credentialsProvider.refresh();
        } catch (Exception e) {
            AppLogger.INSTANCE.warn(TAG, "refreshCredentials: " + describeError(e));
        }
    }

    /** Pulls the signed-in user's "profile" dataset, so the profile screens show their data. */
    public static void onLoginComplete() {
        // Without an initialize there is no manager, so the call returns without syncing.
        if (syncManager == null) {
            return;
        }
        // The local copy is opened, created empty the first time, before synchronize merges it
        // with the cloud copy in the background.
        final Dataset dataset = syncManager.openOrCreateDataset("profile");
        dataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset d, List<Record> updatedRecords) {
                AppLogger.INSTANCE.log(TAG, "profile synchronized");
            }

            @Override
            public boolean onConflict(Dataset d, List<SyncConflict> conflicts) {
                // Every conflict is resolved with the server's record, so a local edit to a
                // conflicting key is replaced; returning true lets the sync go on.
                List<Record> resolved = new ArrayList<>();
                for (SyncConflict conflict : conflicts) {
                    resolved.add(conflict.resolveWithRemoteRecord());
                }
                d.resolve(resolved);
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset d, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset d, List<String> datasetNames) {
                return true;
            }

            @Override
            public void onFailure(DataStorageException dse) {
                // A failed sync is only logged and not retried here; the local dataset keeps its
                // data.
                AppLogger.INSTANCE.log(TAG, "profile sync failed: " + dse.getMessage());
            }
        });
    }

    // ----- errors -----

    /** The service's own message for a Cognito error, else the exception's message or name. */
    public static String describeError(Exception e) {
        // A null exception gives an empty string, so the result can be concatenated without a null
        // check.
        if (e == null) {
            return "";
        }
        // Example: an AmazonServiceException whose error message is "User does not exist." returns
        // just that text, not getMessage, which adds service name, status code and request id.
        if (e instanceof AmazonServiceException && ((AmazonServiceException) e).getErrorMessage() != null) {
            return ((AmazonServiceException) e).getErrorMessage();
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * describe, errorMessage and getErrorMessage all forward to describeError.
     */
    public static String describe(Exception e) {
        return describeError(e);
    }

    public static String errorMessage(Exception e) {
        return describeError(e);
    }

    public static String getErrorMessage(Exception e) {
        return describeError(e);
    }
}
