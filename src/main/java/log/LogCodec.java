/*
 * Contract for turning log entries and batches into JSON strings, parsing entries back by type and
 * passing them to per-type handlers.
 */
package log;

import java.util.Collection;

import models.LogBatch;
import models.LogEntry;

import org.json.JSONException;

import app.locale.LogResult;

public interface LogCodec {
	String serializeBatch(LogBatch logBatch) throws JSONException;
	void registerHandler(String type, LogHandler handler);
	LogEntry parseEntry(String json, String type) throws JSONException;
	Collection<LogResult> handle(LogEntry entry);
	String serializeEntry(LogEntry entry) throws JSONException;
}
