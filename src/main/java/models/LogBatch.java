/*
 * Holds a fixed copy of the entries.
 */
package models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The log entries that are serialized together.
 */
public class LogBatch {
    private final List<LogEntry> logs;

    public LogBatch(List<LogEntry> logs) {
        // Later changes to the given list do not reach the batch, and the list that getLogs
        // returns cannot be changed.
        this.logs = new ArrayList<>(logs);
    }

    public List<LogEntry> getLogs() {
        return Collections.unmodifiableList(logs);
    }
}
