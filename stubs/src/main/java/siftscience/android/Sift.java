// Stand-in for the Sift Android SDK (siftscience.android, com.siftscience:sift-android).
// It records what it is given and sends nothing: no device data is collected or uploaded.
package siftscience.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Sift {

    /** The calls made, in order, e.g. "open", "setUserId u1", "unsetUserId". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<String>());

    /** The config of the last open(), or null. */
    public static volatile Config config;
    /** The user id set and not unset since, or null. */
    public static volatile String userId;

    private Sift() {
    }

    public static void open(Context context, Config config) {
        Sift.config = config;
        RECORDED.add("open");
    }

    public static void collect() {
        RECORDED.add("collect");
    }

    public static void pause() {
        RECORDED.add("pause");
    }

    public static void resume(Context context) {
        RECORDED.add("resume");
    }

    public static void close() {
        RECORDED.add("close");
    }

    public static void setUserId(String userId) {
        Sift.userId = userId;
        RECORDED.add("setUserId " + userId);
    }

    public static void unsetUserId() {
        Sift.userId = null;
        RECORDED.add("unsetUserId");
    }

    public static final class Config {
        public final String accountId;
        public final String beaconKey;

        Config(String accountId, String beaconKey) {
            this.accountId = accountId;
            this.beaconKey = beaconKey;
        }

        /**
         * Only account id and beacon key are settable; the Sift SDK's builder also takes a server
         * URL format and can disable location collection.
         */
        public static final class Builder {
            private String accountId;
            private String beaconKey;

            public Builder() {
            }

            public Builder withAccountId(String accountId) {
                this.accountId = accountId;
                return this;
            }

            public Builder withBeaconKey(String beaconKey) {
                this.beaconKey = beaconKey;
                return this;
            }

            public Config build() {
                return new Config(accountId, beaconKey);
            }
        }
    }
}
