// The bank server replacement for tests and the start: an error answer in the app's conventions
// (what AbstractService's error handler reads), thrown by handlers.
package dk.daldelia.bankserver;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiError extends Exception {

    final int status;
    final Object body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private ApiError(int status, String message, Object body) {
        super(message);
        this.status = status;
        this.body = body;
    }

    /** 401 with a RestApiError body {msg}. */
    public static ApiError unauthorized(String msg) {
        return new ApiError(401, msg, Call.obj("msg", msg));
    }

    /** 403 with a RestApiError body {msg}: a lock-out or a refused device. */
    public static ApiError forbidden(String msg) {
        return new ApiError(403, msg, Call.obj("msg", msg));
    }

    /** 400 with a field -> message map, one line each in the app's error text. */
    public static ApiError badRequest(String field, String msg) {
        return new ApiError(400, msg, Call.obj(field, msg));
    }

    /** 207 carrying a question or demand in X-SDC-ACTION-CODE (CHANGE_PIN, SIGNING_NEEDED, ...). */
    public static ApiError action(String actionCode, String msg, Object body) {
        ApiError e = new ApiError(207, msg, body);
        e.headers.put("X-SDC-ACTION-CODE", actionCode);
        return e;
    }

    /** 404 for a path the server does not serve. */
    static ApiError notFound(String msg) {
        return new ApiError(404, msg, Call.obj("msg", msg));
    }

    /** 500 whose message travels Base64-encoded in X-SDC-ERROR-MESSAGE-ENCODED. */
    static ApiError internal(String msg) {
        return new ApiError(500, msg, Call.obj("msg", msg));
    }

    public ApiError header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
