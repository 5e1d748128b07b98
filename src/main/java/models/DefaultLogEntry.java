/*
 * Keeps a log entry as raw JSON, so entries of unknown types pass through unchanged.
 */
package models;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A log entry of any type that keeps the fields it was read from and writes them back unchanged.
 * Its type is the "type" field ("" when there is none).
 */
public class DefaultLogEntry implements LogEntry {
    /**
     * Before read, getType returns "" and write adds nothing.
     */
    private JSONObject fields = new JSONObject();

    @Override
    public String getType() {
        return fields.optString("type", "");
    }

    @Override
    public void read(JSONObject json) throws JSONException {
        // Copies by re-parsing the text, so later changes to json do not reach this entry.
        fields = new JSONObject(json.toString());
    }

    @Override
    public void write(JSONStringer json) throws JSONException {
        // Writes only key/value pairs; the caller opens and closes the enclosing object.
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.key(key).value(fields.get(key));
        }
    }
}
