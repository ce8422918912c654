/*
 * Unchecked exception that is also a NetworkError, for transaction timeouts. It differs from
 * NetworkErrorTimeout only in its message resource, shares the generic error title, and has both
 * flags false and no error code.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;
import dk.daldelia.android.task.ErrorCode;

public class NetworkErrorTransactionTimeout extends RuntimeException implements NetworkError {
    private static final long serialVersionUID = 1L;

    /**
     * Reads the OTP timeout text fresh from resources on each call, so it always follows the
     * current locale.
     */
    @Override
    public String getMessage() {
        return MobilebankApplication.getMobilbankApplication().getResources().getString(R.string.sdc_api_otpTimeoutError_info);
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
