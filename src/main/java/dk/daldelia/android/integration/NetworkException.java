/*
 * Checked exception that is also a NetworkError, carrying a localized message, an ErrorCode and an
 * optional cause. It has no title and both flags are false.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.task.ErrorCode;

public class NetworkException extends Exception implements NetworkError {
    private static final long serialVersionUID = 1L;

    private final String localizedMessage;

    private final ErrorCode errorCode;

    /**
     * Passes a null cause to the three-argument constructor.
     */
    public NetworkException(String localizedMessage, ErrorCode errorCode) {
        this(localizedMessage, errorCode, null);
    }

    public NetworkException(String localizedMessage, ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.localizedMessage = localizedMessage;
    }

    @Override
    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the text given to the constructor. getMessage is not overridden, so it still gives
     * Throwable's value built from the cause.
     */
    @Override
    public String getLocalizedMessage() {
        return this.localizedMessage;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isClearCache() {
        return false;
    }

    @Override
    public boolean isRetry() {
        return false;
    }

}
