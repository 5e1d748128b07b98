/*
 * Handler whose entries are DefaultLogEntry instances, with BaseLogHandler's empty processing.
 */
package log;

import models.DefaultLogEntry;
import models.LogEntry;

public class TypedLogHandler extends BaseLogHandler {
	@Override
	public LogEntry create() {
		return new DefaultLogEntry();
	}
}
