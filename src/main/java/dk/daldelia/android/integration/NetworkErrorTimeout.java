/*
 * Unchecked exception that is also a NetworkError, for request timeouts. Message and title are
 * read from string resources on every call, both flags are false and there is no error code.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

public class NetworkErrorTimeout extends RuntimeException implements NetworkError {
    private static final long serialVersionUID = 1L;

    /**
     * Overrides Throwable's getMessage, so logging and stack traces show the localized timeout
     * text instead of a detail message.
     */
    @Override
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication().getResources().getString(R.string.sdc_api_timeoutError_info);
    }

    @Override
    public String getTitle() {
        MobilebankApplication application = MobilebankApplication.getMobilbankApplication();
        return application.getResources().getString(R.string.sdc_api_generic_title_error);
    }

    @Override
    public boolean isClearCache() {
        return false;
    }

    @Override
    public boolean isRetry() {
        return false;
    }

    @Override
    public ErrorCode getErrorCode() {
        return null;
    }
}
