// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// The user and device the events are about.
package tracker;

import android.content.Context;

public final class DeviceSubject {
    private final Context context;
    private volatile String domainUserId;
    private volatile String networkUserId;
    private volatile String identityId;

    private DeviceSubject(Builder builder) {
        this.context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public void setDomainUserId(String domainUserId) {
        this.domainUserId = domainUserId;
    }

    public String getDomainUserId() {
        return domainUserId;
    }

    public void setNetworkUserId(String networkUserId) {
        this.networkUserId = networkUserId;
    }

    public String getNetworkUserId() {
        return networkUserId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public static final class Builder {
        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public DeviceSubject build() {
            return new DeviceSubject(this);
        }
    }
}
