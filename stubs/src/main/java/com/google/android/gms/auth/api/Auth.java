// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, served only from
// Google's own repository). No Google service is contacted: a sign-in succeeds only for an
// account that was first added to the stand-in (GoogleSignInApi.addAccount), and its ID token is
// an unsigned local token ("alg": "none", "iss": "local-stand-in") that no real service accepts.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Auth {

    private static final Api.ClientKey<LocalClient> CLIENT_KEY = new Api.ClientKey<>();

    /** Added to a GoogleApiClient; its client connects at once and needs no Play services. */
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<LocalClient, GoogleSignInOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               GoogleSignInOptions options,
                                               GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                               GoogleApiClient.OnConnectionFailedListener failedListener) {
                    // The failure listener is dropped, because this client never fails to connect.
                    return new LocalClient(looper, connectionCallbacks);
                }

                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               GoogleSignInOptions options,
                                               com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks,
                                               com.google.android.gms.common.api.internal.OnConnectionFailedListener failedListener) {
                    return new LocalClient(looper, connectionCallbacks);
                }
            }, CLIENT_KEY);

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi.Local();

    private Auth() {
    }

    /**
     * The local client: connects as soon as it is asked to, reporting on the GoogleApiClient's
     * handler thread as a bound service would.
     */
    static final class LocalClient implements Api.Client {
        private final Handler handler;
        private final com.google.android.gms.common.api.internal.ConnectionCallbacks callbacks;
        private volatile boolean connected;

        LocalClient(Looper looper, com.google.android.gms.common.api.internal.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            this.callbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    if (callbacks != null) {
                        callbacks.onConnected((Bundle) null);
                    }
                }
            });
        }

        @Override
        public void disconnect(String reason) {
            connected = false;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Never true here, even before the posted connect has run, while a real client reports
            // connecting until it is bound.
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            signOutCallbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Real Play services clients return true here.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public android.content.Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            // Always 0 here, while a real client asks for at least the Play services version it
            // was built against.
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }
    }
}
