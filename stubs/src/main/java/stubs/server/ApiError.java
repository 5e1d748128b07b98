package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bad-input answer: HTTP status plus the app's error object; with() puts keys into the envelope (e.g. a result). */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status, code;
    final String codeKey;
    final Map<String, Object> envelope = new LinkedHashMap<>();

    ApiError(int status, int code, String codeKey, String message) {
        super(message);
        this.status = status; this.code = code; this.codeKey = codeKey;
    }

    ApiError with(String key, Object value) {
        envelope.put(key, value);
        return this;
    }

    /** ResponseErrorModel: every key present, errors always an array. */
    Map<String, Object> model() {
        return ApiServer.obj("code", code, "message", getMessage(), "status", status, "errorKey", codeKey,
            "codeKey", codeKey, "errors", ApiServer.list());
    }
}
