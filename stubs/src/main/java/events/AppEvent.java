// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// The base of every event that EventTracker.track accepts.
package events;

public abstract class AppEvent {
    /** The event's name and values as the tracker would send them. */
    public abstract EventPayload getPayload();

    @Override
    public String toString() {
        return getPayload().toString();
    }
}
