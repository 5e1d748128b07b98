// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// A structured event (category, action, label, property, value).
package events;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the five structured-event fields set through the nested Builder, whose build() rejects a
 * null or empty category or action, and turns them into an "se" payload keyed se_ca, se_ac, se_la,
 * se_pr and se_va, with unset fields put in as null.
 */
public final class StructuredEventBuilder extends AppEvent {
    private final String category;
    private final String action;
    private final String label;
    private final String property;
    private final Double value;

    private StructuredEventBuilder(Builder builder) {
        this.category = builder.category;
        this.action = builder.action;
        this.label = builder.label;
        this.property = builder.property;
        this.value = builder.value;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public String getProperty() {
        return property;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public EventPayload getPayload() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("se_ca", category);
        values.put("se_ac", action);
        values.put("se_la", label);
        values.put("se_pr", property);
        values.put("se_va", value);
        return new EventPayload("se", values);
    }

    public static final class Builder {
        private String category;
        private String action;
        private String label;
        private String property;
        private Double value;

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder property(String property) {
            this.property = property;
            return this;
        }

        public Builder value(double value) {
            this.value = value;
            return this;
        }

        /** Category and action are required, as in the real tracker. */
        public StructuredEventBuilder build() {
            if (category == null || category.isEmpty()) {
                throw new IllegalArgumentException("category cannot be empty");
            }
            if (action == null || action.isEmpty()) {
                throw new IllegalArgumentException("action cannot be empty");
            }
            return new StructuredEventBuilder(this);
        }
    }
}
