// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
// A manager made here routes the login's activity result (see LoginManager) to the callback
// registered with it; any other result is only recorded.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        /** Every onActivityResult handed to a manager made here, as "requestCode/resultCode". */
        public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
