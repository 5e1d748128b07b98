// Stand-in for the Snowplow Android tracker (com.snowplowanalytics:snowplow-android-tracker),
// under the package names the app uses (tracker.*, events.*, transport.*).
// It records every tracked event in TRACKED and sends nothing.
package tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import events.AppEvent;

public final class EventTracker {

    /** The events tracked so far, in order. */
    public static final List<AppEvent> TRACKED = Collections.synchronizedList(new ArrayList<AppEvent>());

    private static volatile EventTracker instance;

    private final EventEmitter emitter;
    private final String namespace;
    private final String appId;
    private final Context context;
    private final Platform platform;
    private final DeviceSubject subject;
    private final boolean base64Encoded;
    private final boolean deviceContext;
    private final TrackerSession session;

    private EventTracker(Builder builder) {
        this.emitter = builder.emitter;
        this.namespace = builder.namespace;
        this.appId = builder.appId;
        this.context = builder.context;
        this.platform = builder.platform;
        this.subject = builder.subject;
        this.base64Encoded = builder.base64;
        this.deviceContext = builder.deviceContext;
        this.session = builder.sessionContext ? new TrackerSession() : null;
    }

    /** Installs the tracker that instance() returns from now on. */
    public static EventTracker init(EventTracker tracker) {
        instance = tracker;
        return tracker;
    }

    /** The tracker given to init; as in the real tracker, it is an error to ask before init. */
    public static EventTracker instance() {
        EventTracker tracker = instance;
        if (tracker == null) {
            throw new IllegalStateException("FATAL: Tracker must be initialized first!");
        }
        return tracker;
    }

    public void track(AppEvent event) {
        TRACKED.add(event);
    }

    public DeviceSubject getSubject() {
        return subject;
    }

    public TrackerSession getSession() {
        return session;
    }

    public EventEmitter getEmitter() {
        return emitter;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }

    public Platform getPlatform() {
        return platform;
    }

    public boolean isBase64Encoded() {
        return base64Encoded;
    }

    public boolean hasDeviceContext() {
        return deviceContext;
    }

    public static final class Builder {
        private final EventEmitter emitter;
        private final String namespace;
        private final String appId;
        private final Context context;
        private Platform platform = Platform.Mobile;
        private DeviceSubject subject;
        private boolean base64 = true;
        private boolean sessionContext;
        private boolean deviceContext;

        public Builder(EventEmitter emitter, String namespace, String appId, Context context) {
            this.emitter = emitter;
            this.namespace = namespace;
            this.appId = appId;
            this.context = context;
        }

        public Builder platform(Platform platform) {
            this.platform = platform;
            return this;
        }

        public Builder subject(DeviceSubject subject) {
            this.subject = subject;
            return this;
        }

        public Builder encodeBase64(boolean base64) {
            this.base64 = base64;
            return this;
        }

        public Builder sessionContext(boolean sessionContext) {
            this.sessionContext = sessionContext;
            return this;
        }

        public Builder deviceContext(boolean deviceContext) {
            this.deviceContext = deviceContext;
            return this;
        }

        public EventTracker build() {
            return new EventTracker(this);
        }
    }
}
