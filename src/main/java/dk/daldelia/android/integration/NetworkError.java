/*
 * Values for presenting a network failure: message and title text, a clear-cache flag, a retry
 * flag, and an ErrorCode that may be null.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.task.ErrorCode;

public interface NetworkError {

    public String getMessage();

    public String getTitle();

    public boolean isClearCache();

    public boolean isRetry();

    public ErrorCode getErrorCode();
}
