package dk.daldelia.android.task;

/**
 * Errors the screens react to; RestApiErrorException maps an HTTP status to its code.
 */
public enum ErrorCode {
    /**
     * No HTTP answer at all, so its status matches no response.
     */
    NO_NETWORK(0),
    /**
     * 401 means not authenticated; 403 means authenticated but not allowed.
     */
    UNAUTHORIZED(401),
    FORBIDDEN(403);

    private final int httpStatusCode;

    ErrorCode(final int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
