// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// The name and the values of one tracked event.
package events;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventPayload {
    private final String name;
    private final Map<String, Object> values;

    public EventPayload(String name, Map<String, Object> values) {
        this.name = name;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("e", name);
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Null values are written as JSON null, while Snowplow's payload leaves out keys
                // with null or empty values.
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
        } catch (org.json.JSONException e) {
            return name + " " + values;
        }
        return json.toString();
    }
}
