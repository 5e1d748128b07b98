/*
 * Lets a class implement either naming of JSON read and write and still be called through the
 * other.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * An object that reads itself from a JSON object and writes its fields into an open JSON object.
 * The same methods go by two names: read/write (JsonUtils, the log entries) and
 * readFromJson/writeToJson (LocaleSettings). An implementation overrides one pair; each name of
 * the other pair calls it.
 */
public interface JsonConvertible {
    /**
     * If neither pair is overridden, read and readFromJson call each other until the stack
     * overflows; the same holds for the write pair.
     */
    default void read(JSONObject json) throws JSONException {
        readFromJson(json);
    }

    default void write(JSONStringer json) throws JSONException {
        writeToJson(json);
    }

    default void readFromJson(JSONObject json) throws JSONException {
        read(json);
    }

    default void writeToJson(JSONStringer json) throws JSONException {
        write(json);
    }
}
