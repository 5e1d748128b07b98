/*
 * Converts log entries to and from JSON by type, using handlers registered under a type name.
 * parseEntry finds the handler by the given type, or by the object's "type" field when none is
 * given, creates an empty entry and lets it read the JSON. serializeEntry and serializeBatch have
 * each entry write its own fields inside an object, the batch placing them under a "logs" array.
 * handle passes an entry to the handler for its type.
 */
package log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import models.LogBatch;
import models.LogEntry;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import app.locale.LogResult;

public class JsonLogCodec implements LogCodec {
	private final Map<String, LogHandler> handlers = new HashMap<>();

	private LogEntry createEntry(JSONObject json, String type) throws JSONException {
		if (type == null) {
			type = json.getString("type");
		}
		LogHandler handler = handlers.get(type);
		if (handler == null) {
			// An unregistered type fails parsing with JSONException instead of yielding null.
			throw new JSONException("Unknown log type: " + type);
		}
		LogEntry entry = handler.create();
		entry.read(json);
		return entry;
	}

	private JSONStringer writeEntry(JSONStringer json, LogEntry entry) throws JSONException {
		json.object();
		entry.write(json);
		json.endObject();
		return json;
	}

	@Override
	public String serializeBatch(LogBatch batch) throws JSONException {
		JSONStringer json = new JSONStringer();
		json.object();
		json.key("logs").array();
		for (LogEntry entry : batch.getLogs()) {
			writeEntry(json, entry);
		}
		json.endArray();
		json.endObject();
		return json.toString();
	}

	@Override
	public void registerHandler(String type, LogHandler handler) {
		// Registering the same type again replaces the earlier handler.
		handlers.put(type, handler);
	}

	@Override
	public LogEntry parseEntry(String json, String type) throws JSONException {
		return createEntry(new JSONObject(json), type);
	}

	@Override
	public Collection<LogResult> handle(LogEntry entry) {
		LogHandler handler = handlers.get(entry.getType());
		return handler.process(entry);
	}

	@Override
	public String serializeEntry(LogEntry entry) throws JSONException {
		return writeEntry(new JSONStringer(), entry).toString();
	}
}
