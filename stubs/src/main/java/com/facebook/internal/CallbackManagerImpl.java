// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
// The CallbackManager that CallbackManager.Factory makes: it hands an activity result to the
// callback registered for its request code (LoginManager registers the login's).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        synchronized (callbacks) {
            callbacks.put(requestCode, callback);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManager.Factory.RECORDED.add(requestCode + "/" + resultCode);
        Callback callback;
        synchronized (callbacks) {
            callback = callbacks.get(requestCode);
        }
        // The SDK also tries its static callbacks here.
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /** Request codes of the SDK's activities: the default offset 0xface plus each one's own. */
    public enum RequestCodeOffset {
        Login(0);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            // Always 0xface plus offset here; the SDK uses the offset set through FacebookSdk,
            // 0xface by default.
            return 0xface + offset;
        }
    }
}
