/*
 * Adapts a RestApiException to CoreApiExceptionType by giving the generic base wrapper the enum
 * class and UNKNOWN as its fallback value.
 */
package dk.daldelia.android.integration;

public class CoreApiExceptionWrapper extends AbstractRestApiExceptionWrapper<CoreApiExceptionWrapper.CoreApiExceptionType> {

    public CoreApiExceptionWrapper(RestApiException restApiException) {
        super(restApiException);
    }

    @Override
    protected CoreApiExceptionType getDefault() {
        return CoreApiExceptionType.UNKNOWN;
    }

    public static CoreApiExceptionWrapper newInstance(RestApiException restApiException) {
        return new CoreApiExceptionWrapper(restApiException);
    }

    @Override
    protected Class<CoreApiExceptionType> getRestApiExceptionClass() {
        return CoreApiExceptionType.class;
    }

    public enum CoreApiExceptionType {
        SIGNING_NEEDED,
        BANKID_RETRY,
        UNKNOWN
    }
}
