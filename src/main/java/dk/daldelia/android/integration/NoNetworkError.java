/*
 * NetworkError for missing connectivity: no-network message and title resources,
 * ErrorCode.NO_NETWORK, and a retry flag that is true, unlike the timeout and unknown errors.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

public class NoNetworkError implements NetworkError {
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication()
                .getString(R.string.app_noNetwork_label_error);
    }

    public String getTitle() {
        return MobilebankApplication.getMobilbankApplication()
                .getString(R.string.app_noNetwork_title_error);
    }

    public boolean isClearCache() {
        return false;
    }

    @Override
    public boolean isRetry() {
        return true;
    }

    @Override
    public ErrorCode getErrorCode() {
        return ErrorCode.NO_NETWORK;
    }
}
