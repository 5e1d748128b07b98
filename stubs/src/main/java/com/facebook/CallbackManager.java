// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-android-sdk).
// It records what it is given and sends nothing.
// No Facebook activity ever runs, so a stand-in manager has no result of its own to handle.
package com.facebook;

import android.content.Intent;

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
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    RECORDED.add(requestCode + "/" + resultCode);
                    return false;
                }
            };
        }
    }
}
