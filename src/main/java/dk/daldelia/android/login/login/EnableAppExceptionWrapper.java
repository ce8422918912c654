/*
 * Maps a RestApiException from the app-enabling calls onto a small enum of error types. The base
 * class does the mapping using the enum class and default supplied here. UNKNOWN is used when no
 * specific type applies.
 */
package dk.daldelia.android.login.login;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;

public class EnableAppExceptionWrapper extends AbstractRestApiExceptionWrapper<EnableAppExceptionWrapper.EnableAppExceptionType> {

    public EnableAppExceptionWrapper(RestApiException exception) {
        super(exception);
    }

    @Override
    protected EnableAppExceptionType getDefault() {
        return EnableAppExceptionType.UNKNOWN;
    }

    @Override
    protected Class<EnableAppExceptionType> getRestApiExceptionClass() {
        return EnableAppExceptionType.class;
    }

    public enum EnableAppExceptionType {
        INVALID_OTP,
        OTP_TOO_MANY_ATTEMPTS,
        UNKNOWN
    }

}
