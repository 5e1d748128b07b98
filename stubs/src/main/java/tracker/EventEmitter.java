// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// It keeps the collector settings and sends nothing: tracked events stay in EventTracker.TRACKED.
package tracker;

import android.content.Context;

import transport.Protocol;
import transport.RequestMethod;

public final class EventEmitter {
    private final String uri;
    private final Context context;
    private final Protocol protocol;
    private final RequestMethod method;

    private EventEmitter(Builder builder) {
        this.uri = builder.uri;
        this.context = builder.context;
        this.protocol = builder.protocol;
        this.method = builder.method;
    }

    public String getUri() {
        return uri;
    }

    public Context getContext() {
        return context;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public static final class Builder {
        private final String uri;
        private final Context context;
        private Protocol protocol = Protocol.HTTP;
        private RequestMethod method = RequestMethod.POST;

        public Builder(String uri, Context context) {
            this.uri = uri;
            this.context = context;
        }

        public Builder protocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder method(RequestMethod method) {
            this.method = method;
            return this;
        }

        public EventEmitter build() {
            return new EventEmitter(this);
        }
    }
}
