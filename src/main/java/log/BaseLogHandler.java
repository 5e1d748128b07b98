/*
 * Default LogHandler whose process returns an empty list, so subclasses need only supply create.
 */
package log;

import java.util.Collection;
import java.util.Collections;

import models.LogEntry;

import app.locale.LogResult;

public abstract class BaseLogHandler implements LogHandler {
	@Override
	public Collection<LogResult> process(LogEntry entry) {
		return Collections.emptyList();
	}
}
