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

    private final DeviceSubject subject;
    private final TrackerSession session;

    private EventTracker(Builder builder) {
        this.subject = builder.subject;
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

    /**
     * The event is added at once on the caller's thread, whereas Snowplow's tracker hands track
     * calls to a background executor.
     */
    public void track(AppEvent event) {
        TRACKED.add(event);
    }

    public DeviceSubject getSubject() {
        return subject;
    }

    public TrackerSession getSession() {
        return session;
    }

    /** Only the subject and whether there is a session are kept; the other settings are taken and dropped. */
    public static final class Builder {
        private DeviceSubject subject;
        private boolean sessionContext;

        public Builder(EventEmitter emitter, String namespace, String appId, Context context) {
        }

        public Builder platform(Platform platform) {
            return this;
        }

        public Builder subject(DeviceSubject subject) {
            this.subject = subject;
            return this;
        }

        public Builder encodeBase64(boolean base64) {
            return this;
        }

        public Builder sessionContext(boolean sessionContext) {
            this.sessionContext = sessionContext;
            return this;
        }

        public Builder deviceContext(boolean deviceContext) {
            return this;
        }

        public EventTracker build() {
            return new EventTracker(this);
        }
    }
}
