/*
 * Contract for one typed log record.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One log record; its type picks the handler that creates and processes it.
 */
public interface LogEntry extends JsonConvertible {
    String getType();

    /**
     * Redeclared abstract, so each entry must implement read and write itself instead of
     * inheriting the forwarding defaults.
     */
    @Override
    void read(JSONObject json) throws JSONException;

    @Override
    void write(JSONStringer json) throws JSONException;
}
