// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
// No Facebook login screen exists here: a login request is recorded and the callback last
// registered is told, on the main thread, that the login failed (FacebookException).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoginManager {

    /** The calls made, in order, e.g. "logInWithReadPermissions [email, public_profile]", "logOut". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        RECORDED.add("registerCallback");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        RECORDED.add("logInWithReadPermissions " + permissions);
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onError(new FacebookException(
                            "Facebook Login is not available: this stand-in sends no request"));
                }
            });
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        RECORDED.add("logOut");
    }
}
