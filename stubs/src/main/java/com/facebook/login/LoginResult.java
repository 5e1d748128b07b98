// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class LoginResult {

    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
                       Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = Collections.unmodifiableSet(new HashSet<>(recentlyGrantedPermissions));
        this.recentlyDeniedPermissions = Collections.unmodifiableSet(new HashSet<>(recentlyDeniedPermissions));
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
