/*
 * Wraps a RestApiException so callers get both a typed reason and the parsed error body. The two
 * overrides hand the base class the SharedPaymentExceptionType enum and UNKNOWN as its default.
 * The constructor parses the exception text as JSON into a SharedPaymentException once and keeps
 * it for the getters.
 */
package dk.daldelia.android.sharedpayment;

import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.integration.AbstractRestApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.sharedpayment.model.SharedPaymentException;
import dk.daldelia.android.util.ObjectMapperUtils;

public class SharedPaymentApiExceptionWrapper extends AbstractRestApiExceptionWrapper<SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType> {
    private static final String TAG = SharedPaymentApiExceptionWrapper.class.getSimpleName();

    public enum SharedPaymentExceptionType {
        CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS,
        CHOOSE_CLEARING_STANDARD_STRAKS,
        CHOOSE_CLEARING_STANDARD_INTRADAY,
        TRANSFER_CONFIRMATION_NEEDED,
        SIGN_UP_FOR_EINVOICE_SE,
        CREDITOR_SAVE_FAILED,
        UNKNOWN,
        DUPLICATE_CONFIRMATION_NEEDED
    }

    private SharedPaymentException sharedPaymentException;

    public SharedPaymentApiExceptionWrapper(RestApiException restApiException) {
        super(restApiException);
        this.sharedPaymentException = deserializeSharedPaymentException(restApiException.getExceptionText());
    }

    @Override
    protected SharedPaymentExceptionType getDefault() {
        return SharedPaymentExceptionType.UNKNOWN;
    }

    @Override
    protected Class<SharedPaymentExceptionType> getRestApiExceptionClass() {
        return SharedPaymentExceptionType.class;
    }

    public SharedPaymentException getSharedPaymentException() {
        return sharedPaymentException;
    }

    /**
     * Never returns null: when no body was parsed, or the body has no message, the result is an
     * empty string.
     */
    public String getSharedPaymentExceptionMessage() {
        if (sharedPaymentException != null && sharedPaymentException.getMessage() != null) {
            return sharedPaymentException.getMessage();
        }
        return "";
    }

    /**
     * Null or empty text returns null without parsing. Any exception thrown while reading the JSON
     * is logged and also yields null, so construction never fails on a bad body.
     */
    private SharedPaymentException deserializeSharedPaymentException(String exceptionAsJson) {
        if (TextUtils.isEmpty(exceptionAsJson)) {
            return null;
        }

        SharedPaymentException exception = null;
        try {
            exception = ObjectMapperUtils.getObjectMapper().readValue(exceptionAsJson, SharedPaymentException.class);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return exception;
    }
}
