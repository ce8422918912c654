/*
 * Supplies the login error enum to the generic REST exception wrapper base class, which receives
 * the RestApiException through the constructor. getRestApiExceptionClass gives the base class the
 * enum type to work with, and getDefault gives it UNKNOWN as the fallback constant.
 */
package dk.daldelia.android.login;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;

/**
 * @see LoginApiExceptionType
 */
public class LoginApiExceptionWrapper extends AbstractRestApiExceptionWrapper<LoginApiExceptionWrapper.LoginApiExceptionType> {


    public LoginApiExceptionWrapper(RestApiException aRestApiException) {
        super(aRestApiException);
    }

    @Override
    protected LoginApiExceptionType getDefault() {
        return LoginApiExceptionType.UNKNOWN;
    }

    @Override
    protected Class<LoginApiExceptionType> getRestApiExceptionClass() {
        return LoginApiExceptionType.class;
    }

    /**
     * The constants are the login outcomes a RestApiException can be mapped to, with UNKNOWN as
     * the value handed out by getDefault.
     */
    public static enum LoginApiExceptionType {


        CHANGE_PIN,
        BANKID_RETRY,
        ACCEPT_TERMS_NEEDED,
        TOKEN_RENEWAL_NEEDED,
        DEVICE_TOKEN_NEEDED,
        DEVICE_TOKEN_RENEWAL_NEEDED,
        UNKNOWN

    }


}
