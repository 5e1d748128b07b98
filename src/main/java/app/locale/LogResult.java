/*
 * Immutable pair of strings a log handler returns; both are set once in the constructor, accepted
 * without checks, and echoed by toString for debugging.
 */
package app.locale;

/**
 * What a log handler reports after processing one entry: the entry's type and a message.
 */
public final class LogResult {
    private final String type;
    private final String message;

    public LogResult(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LogResult(type=" + type + ", message=" + message + ")";
    }
}
