// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
// No Facebook login screen exists here. Accounts are added to the stand-in with addAccount (kept
// in memory for the life of the process). A login starts the login intent for result (request
// code CallbackManagerImpl.RequestCodeOffset.Login); the result, handed to the CallbackManager,
// names one of those accounts in EXTRA_ACCOUNT (resultFor), and only such an account logs in.
// Anything else ends as the SDK's usual outcome: no account chosen or RESULT_CANCELED ->
// onCancel; an unknown account, or a login screen that cannot be started -> onError.
// Access tokens are unsigned local tokens ("alg": "none", "iss": "local-stand-in") that
// GraphRequest's "me" answers from and no real service accepts.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import stubs.LocalJwt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginManager {

    /** Action of the login intent. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOCAL_LOGIN";
    /** Extra of the login result: e-mail of the chosen local account. */
    public static final String EXTRA_ACCOUNT = "local_facebook_account";

    /** The calls made, in order, e.g. "logInWithReadPermissions [email, public_profile]", "login a@b.example", "logOut". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /** A user access token lasts about 60 days. */
    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24L * 3600L;

    private static final LoginManager INSTANCE = new LoginManager();
    private static final Map<String, String[]> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, String> USER_IDS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private volatile FacebookCallback<LoginResult> callback;
    private volatile Set<String> requestedPermissions = Collections.emptySet();

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Adds an account (e-mail, first and last name) that the local login accepts. */
    public static void addAccount(String email, String firstName, String lastName) {
        synchronized (ACCOUNTS) {
            ACCOUNTS.put(email, new String[]{firstName, lastName});
            if (!USER_IDS.containsKey(email)) {
                USER_IDS.put(email, String.valueOf(10000000000000L + RANDOM.nextInt(Integer.MAX_VALUE)));
            }
        }
    }

    /** The login result intent choosing a local account, as the login screen would return it (with RESULT_OK). */
    public static Intent resultFor(String email) {
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_ACCOUNT, email);
    }

    /** Forgets every account and the current token. */
    public static void clear() {
        synchronized (ACCOUNTS) {
            ACCOUNTS.clear();
            USER_IDS.clear();
        }
        AccessToken.setCurrentAccessToken(null);
        RECORDED.clear();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
        RECORDED.add("registerCallback");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        RECORDED.add("logInWithReadPermissions " + permissions);
        requestedPermissions = permissions == null
                ? Collections.<String>emptySet() : new LinkedHashSet<>(permissions);
        try {
            activity.startActivityForResult(new Intent(ACTION_LOGIN),
                    CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        } catch (ActivityNotFoundException e) {
            // When its login activity cannot be started, the SDK throws a FacebookException from
            // this call. This stub instead posts onError to the main thread, and reports nothing
            // if no callback is registered.
            final FacebookCallback<LoginResult> target = callback;
            if (target != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onError(new FacebookException(
                                "Log in attempt failed: the login screen could not be started"));
                    }
                });
            }
        }
    }

    public void logOut() {
        // The SDK also clears the current Profile; this stub clears only the token.
        AccessToken.setCurrentAccessToken(null);
        RECORDED.add("logOut");
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (resultCode != Activity.RESULT_OK || email == null) {
            RECORDED.add("login cancelled");
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        Set<String> granted = requestedPermissions;
        // The token gets exactly the requested permissions, while the SDK's token carries the ones
        // the user accepted.
        AccessToken token = token(email, granted);
        if (token == null) {
            RECORDED.add("login " + email + ": unknown account");
            if (callback != null) {
                callback.onError(new FacebookException("Log in attempt failed: unknown account"));
            }
            return true;
        }
        // The SDK also fetches the Profile for the new token here; this stub only sets the token.
        AccessToken.setCurrentAccessToken(token);
        RECORDED.add("login " + email);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token, granted, Collections.<String>emptySet()));
        }
        return true;
    }

    /** A fresh token for a local account with the permissions granted; null for an unknown account. */
    private static AccessToken token(String email, Set<String> permissions) {
        String[] names;
        String userId;
        synchronized (ACCOUNTS) {
            names = ACCOUNTS.get(email);
            userId = USER_IDS.get(email);
        }
        if (names == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> claims = new HashMap<>();
        claims.put("iss", "local-stand-in");
        claims.put("sub", userId);
        // The e-mail is only given out with the "email" permission, as the Graph API does.
        if (permissions.contains("email")) claims.put("email", email);
        if (names[0] != null) claims.put("first_name", names[0]);
        if (names[1] != null) claims.put("last_name", names[1]);
        String name = ((names[0] == null ? "" : names[0]) + " " + (names[1] == null ? "" : names[1])).trim();
        claims.put("name", name);
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_LIFETIME_SECONDS);
        return new AccessToken(LocalJwt.unsigned(new JSONObject(claims)), null, userId, permissions, null, null, null,
                new Date((now + TOKEN_LIFETIME_SECONDS) * 1000L), new Date(now * 1000L), null);
    }
}
