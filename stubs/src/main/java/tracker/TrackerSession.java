// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// The client session: one id for the life of the tracker, index 1 (the first session).
package tracker;

import java.util.UUID;

public final class TrackerSession {
    private final String currentSessionId = UUID.randomUUID().toString();
    private final int sessionIndex = 1;

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }
}
