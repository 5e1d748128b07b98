/*
 * create supplies an empty entry to parse into; process yields the results for an entry.
 */
package log;

import java.util.Collection;

import models.LogEntry;

import app.locale.LogResult;

public interface LogHandler {
	LogEntry create();
	Collection<LogResult> process(LogEntry entry);
}
