// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// No user pool is ever contacted. The stand-in pool keeps, in memory, the replacement API
// server's users (stubs.server.ApiServer.accounts, with their passwords) and the users registered
// through its own signUpInBackground, so sign-up then sign-in works within one process; any
// other sign-in fails with the service's usual exceptions (UserNotFoundException,
// NotAuthorizedException, ...). Sessions it opens hold unsigned tokens ("alg": "none",
// "iss": "local-stand-in") that no real service accepts. Handlers are called on the main thread.
// A forgotten password gets a reset code that is recorded instead of sent: a test reads it
// with lastResetCode(userName).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoRefreshToken;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import org.json.JSONObject;

import stubs.LocalJwt;
import stubs.server.ApiServer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CognitoUserPool {

    /** The calls made, in order, e.g. "signUp USER", "signIn USER: NotAuthorizedException". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /** A user of the pool: one of the API server's, or registered through signUpInBackground. */
    static final class LocalUser {
        volatile String password;
        final Map<String, String> attributes;
        final String sub;

        LocalUser(String password, Map<String, String> attributes, String sub) {
            this.password = password;
            this.attributes = attributes;
            this.sub = sub;
        }
    }

    /** Per pool id: the registered users, the open sessions and the last user signed in. */
    private static final Map<String, Map<String, LocalUser>> USERS = new HashMap<>();
    private static final Map<String, Map<String, CognitoUserSession>> SESSIONS = new HashMap<>();
    private static final Map<String, String> LAST_AUTH_USER = new HashMap<>();
    /** Per user name: the reset code last "sent" (no e-mail goes out). */
    private static final Map<String, String> SENT_RESET_CODES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final long TOKEN_LIFETIME_SECONDS = 3600L;

    private final String userPoolId;
    private final String clientId;

    /**
     * The client secret, context and region are ignored here. The SDK's pool uses the secret to
     * compute a secret hash for its requests and the region to choose the endpoint.
     */
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.userPoolId = userPoolId;
        this.clientId = clientId;
    }

    public String getUserPoolId() {
        return userPoolId;
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    /** The user last signed in and not signed out; a user with a null id when there is none. */
    public CognitoUser getCurrentUser() {
        synchronized (USERS) {
            return new CognitoUser(this, LAST_AUTH_USER.get(userPoolId));
        }
    }

    public void signUpInBackground(final String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, final SignUpHandler callback) {
        Exception failure = null;
        SignUpResult result = null;
        if (userId == null || userId.isEmpty()) {
            failure = serviceError(new InvalidParameterException(
                    "1 validation error detected: Value at 'username' failed to satisfy constraint: "
                            + "Member must have length greater than or equal to 1"), "InvalidParameterException");
        } else if (password == null || password.isEmpty()) {
            failure = serviceError(new InvalidParameterException(
                    "1 validation error detected: Value at 'password' failed to satisfy constraint: "
                            + "Member must have length greater than or equal to 6"), "InvalidParameterException");
        } else {
            synchronized (USERS) {
                Map<String, LocalUser> users = users();
                if (users.containsKey(userId)) {
                    failure = serviceError(new UsernameExistsException("User already exists"), "UsernameExistsException");
                } else {
                    Map<String, String> attributes = new HashMap<>();
                    if (userAttributes != null) {
                        attributes.putAll(userAttributes.getAttributes());
                    }
                    LocalUser user = new LocalUser(password, attributes, UUID.randomUUID().toString());
                    users.put(userId, user);
                    result = new SignUpResult();
                    // Every new user is confirmed at once. The service leaves a user unconfirmed
                    // and sends a confirmation code unless a pre sign-up trigger confirms them.
                    result.setUserConfirmed(true);
                    result.setUserSub(user.sub);
                }
            }
        }
        record("signUp " + userId, failure);
        final Exception error = failure;
        final SignUpResult signUpResult = result;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(getUser(userId), signUpResult);
                }
            }
        });
    }

    /** The password reset code last sent to this user name (in any pool), or null: what the e-mail would hold. */
    public static String lastResetCode(String userId) {
        synchronized (USERS) {
            return SENT_RESET_CODES.get(userId);
        }
    }

    // ---- used by the stand-in CognitoUser ----

    /** The registered users of this pool, starting with the API server's users (call with USERS locked). */
    Map<String, LocalUser> users() {
        Map<String, LocalUser> users = USERS.get(userPoolId);
        if (users == null) {
            users = new HashMap<>();
            for (String[] account : ApiServer.accounts()) {
                Map<String, String> attributes = new HashMap<>();
                attributes.put("email", account[1]);
                attributes.put("given_name", account[3]);
                attributes.put("family_name", account[4]);
                users.put(account[1], new LocalUser(account[2], attributes, account[0]));
            }
            USERS.put(userPoolId, users);
        }
        return users;
    }

    LocalUser localUser(String userId) {
        synchronized (USERS) {
            return userId == null ? null : users().get(userId);
        }
    }

    CognitoUserSession cachedSession(String userId) {
        synchronized (USERS) {
            Map<String, CognitoUserSession> sessions = SESSIONS.get(userPoolId);
            return sessions == null || userId == null ? null : sessions.get(userId);
        }
    }

    /** Opens a session for a registered user and makes them the current user. */
    CognitoUserSession openSession(String userId, LocalUser user) {
        long now = System.currentTimeMillis() / 1000L;
        long exp = now + TOKEN_LIFETIME_SECONDS;
        Map<String, Object> id = new HashMap<>();
        id.put("sub", user.sub);
        id.put("aud", clientId);
        id.put("iss", "local-stand-in");
        id.put("token_use", "id");
        id.put("cognito:username", userId);
        id.put("iat", now);
        id.put("exp", exp);
        for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
            id.put(attribute.getKey(), attribute.getValue());
        }
        Map<String, Object> access = new HashMap<>();
        access.put("sub", user.sub);
        access.put("client_id", clientId);
        access.put("iss", "local-stand-in");
        access.put("token_use", "access");
        access.put("username", userId);
        access.put("iat", now);
        access.put("exp", exp);
        CognitoUserSession session = new CognitoUserSession(
                new CognitoIdToken(LocalJwt.unsigned(new JSONObject(id))),
                new CognitoAccessToken(LocalJwt.unsigned(new JSONObject(access))),
                new CognitoRefreshToken(UUID.randomUUID().toString()));
        synchronized (USERS) {
            Map<String, CognitoUserSession> sessions = SESSIONS.get(userPoolId);
            if (sessions == null) {
                sessions = new HashMap<>();
                SESSIONS.put(userPoolId, sessions);
            }
            sessions.put(userId, session);
            LAST_AUTH_USER.put(userPoolId, userId);
        }
        return session;
    }

    /** Makes a new six-digit reset code for a registered user and records it as sent. */
    void sendResetCode(String userId) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        synchronized (USERS) {
            SENT_RESET_CODES.put(userId, code);
        }
    }

    void closeSession(String userId) {
        synchronized (USERS) {
            Map<String, CognitoUserSession> sessions = SESSIONS.get(userPoolId);
            if (sessions != null && userId != null) {
                sessions.remove(userId);
            }
            if (userId != null && userId.equals(LAST_AUTH_USER.get(userPoolId))) {
                LAST_AUTH_USER.remove(userPoolId);
            }
        }
    }

    /** Fills in what the service puts in its error answers. */
    static <E extends AmazonServiceException> E serviceError(E exception, String errorCode) {
        exception.setErrorCode(errorCode);
        exception.setStatusCode(400);
        exception.setServiceName("AmazonCognitoIdentityProvider");
        return exception;
    }

    static void record(String call, Exception failure) {
        RECORDED.add(failure == null ? call : call + ": " + failure.getClass().getSimpleName());
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
