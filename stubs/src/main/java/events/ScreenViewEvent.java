// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
package events;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ScreenViewEvent extends AppEvent {
    private final String name;

    private ScreenViewEvent(Builder builder) {
        this.name = builder.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    @Override
    public EventPayload getPayload() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", name);
        // Only the name is kept, while Snowplow's screen view also carries a generated screen id.
        return new EventPayload("screen_view", values);
    }

    public static final class Builder {
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public ScreenViewEvent build() {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("name cannot be empty");
            }
            return new ScreenViewEvent(this);
        }
    }
}
