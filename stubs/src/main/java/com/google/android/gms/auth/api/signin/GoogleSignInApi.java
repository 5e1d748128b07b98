// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, served only from
// Google's own repository). No Google service or account chooser exists here. Accounts are
// added to the stand-in with addAccount (kept in memory for the life of the process); the
// sign-in intent's result names one of them in EXTRA_ACCOUNT, and only such an account signs in.
// Anything else ends as the service's usual failure (SIGN_IN_REQUIRED, SIGN_IN_CANCELLED).
// ID tokens are unsigned local tokens ("alg": "none", "iss": "local-stand-in").
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import stubs.LocalJwt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public interface GoogleSignInApi {

    /** Action of the sign-in intent. */
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the sign-in result: e-mail of the chosen local account. */
    String EXTRA_ACCOUNT = "local_google_account";

    Intent getSignInIntent(GoogleApiClient client);

    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    /** The stand-in implementation (Auth.GoogleSignInApi). */
    final class Local implements GoogleSignInApi {

        /** Status codes of GoogleSignInStatusCodes / CommonStatusCodes. */
        public static final int SIGN_IN_REQUIRED = 4;
        public static final int SIGN_IN_CANCELLED = 12501;

        /** The calls made, in order, e.g. "getSignInIntent", "signIn a@b.example", "signOut". */
        public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

        private static final Map<String, String[]> ACCOUNTS = new LinkedHashMap<>();
        private static final Map<String, String> SUBJECTS = new HashMap<>();
        /**
         * Kept in memory only, while the library stores the signed-in account in the app's shared
         * preferences, so it survives a restart.
         */
        private static volatile GoogleSignInAccount signedIn;

        /** Adds an account (e-mail, given and family name) that the local sign-in accepts. */
        public static void addAccount(String email, String givenName, String familyName) {
            synchronized (ACCOUNTS) {
                ACCOUNTS.put(email, new String[]{givenName, familyName});
                if (!SUBJECTS.containsKey(email)) {
                    SUBJECTS.put(email, UUID.randomUUID().toString());
                }
            }
        }

        /** The sign-in result intent choosing a local account, as the account chooser would return it. */
        public static Intent resultFor(String email) {
            return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT, email);
        }

        /** Forgets every account and sign-in. */
        public static void clear() {
            synchronized (ACCOUNTS) {
                ACCOUNTS.clear();
                SUBJECTS.clear();
            }
            signedIn = null;
            RECORDED.clear();
        }

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            RECORDED.add("getSignInIntent");
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
            if (email == null) {
                RECORDED.add("signIn cancelled");
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            GoogleSignInAccount account = account(email);
            if (account == null) {
                RECORDED.add("signIn " + email + ": unknown account");
                return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED));
            }
            signedIn = account;
            RECORDED.add("signIn " + email);
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            GoogleSignInAccount current = signedIn;
            RECORDED.add("silentSignIn");
            if (current == null) {
                return new Done<>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
            }
            // A fresh token for the same account, as a silent sign-in gives.
            GoogleSignInAccount renewed = account(current.getEmail());
            signedIn = renewed;
            return new Done<>(renewed == null
                    ? new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED))
                    : new GoogleSignInResult(renewed, Status.RESULT_SUCCESS));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            RECORDED.add("signOut");
            signedIn = null;
            return new Done<>(Status.RESULT_SUCCESS);
        }

        private static GoogleSignInAccount account(String email) {
            String[] names;
            String subject;
            synchronized (ACCOUNTS) {
                names = ACCOUNTS.get(email);
                subject = SUBJECTS.get(email);
            }
            if (names == null) {
                return null;
            }
            long now = System.currentTimeMillis() / 1000L;
            Map<String, Object> claims = new HashMap<>();
            claims.put("iss", "local-stand-in");
            claims.put("sub", subject);
            claims.put("email", email);
            if (names[0] != null) claims.put("given_name", names[0]);
            if (names[1] != null) claims.put("family_name", names[1]);
            claims.put("iat", now);
            claims.put("exp", now + 3600L);
            return new GoogleSignInAccount(subject, LocalJwt.unsigned(new JSONObject(claims)), email, names[0], names[1]);
        }

        /** A result that is already there; callbacks get it on the main thread. */
        static final class Done<R extends Result> extends OptionalPendingResult<R> {
            private final R result;
            private volatile boolean canceled;

            Done(R result) {
                this.result = result;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public R get() {
                return result;
            }

            @Override
            public R await() {
                // Returns at once on any thread, while the library's await refuses the main
                // thread.
                return result;
            }

            @Override
            public R await(long time, TimeUnit unit) {
                // The time is ignored, and no main-thread check is made, unlike the library.
                return result;
            }

            @Override
            public void cancel() {
                canceled = true;
            }

            @Override
            public boolean isCanceled() {
                return canceled;
            }

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            callback.onResult(result);
                        }
                    }
                });
            }

            @Override
            public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
                setResultCallback(callback);
            }
        }
    }
}
