// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// The user and device the events are about; nothing reads them here, so the ids set are not kept.
package tracker;

import android.content.Context;

public final class DeviceSubject {

    private DeviceSubject() {
    }

    public void setDomainUserId(String domainUserId) {
    }

    public void setNetworkUserId(String networkUserId) {
    }

    public void setIdentityId(String identityId) {
    }

    public static final class Builder {

        /**
         * Ignored here; Snowplow's Subject reads the screen resolution from it.
         */
        public Builder context(Context context) {
            return this;
        }

        public DeviceSubject build() {
            return new DeviceSubject();
        }
    }
}
