// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// It takes the collector settings, keeps none of them and sends nothing: tracked events stay in
// EventTracker.TRACKED.
package tracker;

import android.content.Context;

import transport.Protocol;
import transport.RequestMethod;

public final class EventEmitter {

    private EventEmitter() {
    }

    public static final class Builder {

        public Builder(String uri, Context context) {
        }

        public Builder protocol(Protocol protocol) {
            return this;
        }

        public Builder method(RequestMethod method) {
            return this;
        }

        public EventEmitter build() {
            return new EventEmitter();
        }
    }
}
