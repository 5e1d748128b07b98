// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public final class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
                       Set<String> recentlyDeniedPermissions) {
        // Unlike the SDK, the permission sets are dropped.
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
