// Stand-in for the AWS SDK for Android, Cognito Identity Provider (com.amazonaws:aws-android-sdk-cognitoidentityprovider).
// It records what it is given and sends nothing.
// Every check is made against the users and sessions the stand-in CognitoUserPool keeps in
// memory; handlers are called on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

public class CognitoUser {

    private final CognitoUserPool pool;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPoolId() {
        return pool.getUserPoolId();
    }

    /**
     * Hands back the open session when there is a valid one; otherwise asks the handler for the
     * password through an AuthenticationContinuation.
     */
    public void getSessionInBackground(final AuthenticationHandler callback) {
        if (userId == null) {
            fail(callback, CognitoUserPool.serviceError(new NotAuthorizedException("User-ID is null"), "NotAuthorizedException"),
                    "getSession null");
            return;
        }
        // Unlike the SDK, an expired session is never renewed with its refresh token. The handler
        // is asked for the password again instead.
        final CognitoUserSession cached = pool.cachedSession(userId);
        if (cached != null && cached.isValid()) {
            CognitoUserPool.record("getSession " + userId, null);
            CognitoUserPool.onMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(cached, null);
                }
            });
            return;
        }
        CognitoUserPool.record("getAuthenticationDetails " + userId, null);
        final AuthenticationContinuation continuation = new AuthenticationContinuation() {
            @Override
            protected void authenticate(AuthenticationDetails details) {
                signIn(details, callback);
            }
        };
        CognitoUserPool.onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.getAuthenticationDetails(continuation, userId);
            }
        });
    }

    private void signIn(AuthenticationDetails details, final AuthenticationHandler callback) {
        if (details == null) {
            fail(callback, CognitoUserPool.serviceError(new InvalidParameterException(
                    "Missing required parameter USERNAME"), "InvalidParameterException"), "signIn " + userId);
            return;
        }
        String id = details.getUserId() != null ? details.getUserId() : userId;
        CognitoUserPool.LocalUser user = pool.localUser(id);
        if (user == null) {
            fail(callback, CognitoUserPool.serviceError(new UserNotFoundException("User does not exist."),
                    "UserNotFoundException"), "signIn " + id);
            return;
        }
        // The password is compared locally, where the SDK authenticates with the service. The
        // SDK's sign-in can also call the handler's MFA or challenge methods, which this stub
        // never calls.
        if (details.getPassword() == null || !details.getPassword().equals(user.password)) {
            fail(callback, CognitoUserPool.serviceError(new NotAuthorizedException("Incorrect username or password."),
                    "NotAuthorizedException"), "signIn " + id);
            return;
        }
        final CognitoUserSession session = pool.openSession(id, user);
        CognitoUserPool.record("signIn " + id, null);
        CognitoUserPool.onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(session, null);
            }
        });
    }

    private static void fail(final AuthenticationHandler callback, final Exception exception, String call) {
        CognitoUserPool.record(call, exception);
        CognitoUserPool.onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(exception);
            }
        });
    }

    /** Ends this user's session here (the stand-in keeps no other). */
    public void signOut() {
        pool.closeSession(userId);
        CognitoUserPool.record("signOut " + userId, null);
    }

    /**
     * An unknown user gets UserNotFoundException. A registered one is "sent" a reset code (see
     * CognitoUserPool.lastResetCode) and the handler is asked for it through a
     * ForgotPasswordContinuation.
     */
    public void forgotPasswordInBackground(final ForgotPasswordHandler callback) {
        CognitoUserPool.LocalUser user = pool.localUser(userId);
        if (user == null) {
            final Exception failure = CognitoUserPool.serviceError(
                    new UserNotFoundException("Username/client id combination not found."), "UserNotFoundException");
            CognitoUserPool.record("forgotPassword " + userId, failure);
            CognitoUserPool.onMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(failure);
                }
            });
            return;
        }
        pool.sendResetCode(userId);
        CognitoUserPool.record("forgotPassword " + userId, null);
        final ForgotPasswordContinuation continuation = new ForgotPasswordContinuation();
        CognitoUserPool.onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.getResetCode(continuation);
            }
        });
    }

    /** Needs a valid session for this user and the right old password. */
    public void changePasswordInBackground(String oldUserPassword, String newUserPassword, final GenericHandler callback) {
        Exception failure = null;
        CognitoUserSession session = pool.cachedSession(userId);
        CognitoUserPool.LocalUser user = pool.localUser(userId);
        if (session == null || !session.isValid() || user == null) {
            failure = CognitoUserPool.serviceError(new NotAuthorizedException("User is not authenticated"),
                    "NotAuthorizedException");
        } else if (oldUserPassword == null || !oldUserPassword.equals(user.password)) {
            failure = CognitoUserPool.serviceError(new NotAuthorizedException("Incorrect username or password."),
                    "NotAuthorizedException");
        } else if (newUserPassword == null || newUserPassword.isEmpty()) {
            failure = CognitoUserPool.serviceError(new InvalidParameterException(
                    "1 validation error detected: Value at 'proposedPassword' failed to satisfy constraint: "
                            + "Member must have length greater than or equal to 6"), "InvalidParameterException");
        } else {
            user.password = newUserPassword;
        }
        CognitoUserPool.record("changePassword " + userId, failure);
        final Exception error = failure;
        CognitoUserPool.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }
}
