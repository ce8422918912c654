/*
 * Maps a RestApiException's api exception name onto a constant of the enum the subclass supplies,
 * and falls back to the subclass's default when the name matches no constant or the lookup fails
 * otherwise.
 */
package dk.daldelia.android.integration;

public abstract class AbstractRestApiExceptionWrapper<T extends Enum<T>> {
    private final RestApiException restApiException;

    public AbstractRestApiExceptionWrapper(RestApiException restApiException) {
        this.restApiException = restApiException;
    }

    public T getApiExceptionType() {
        T result;

        try {
            result = Enum.valueOf(getRestApiExceptionClass(), restApiException.getApiException());
        } catch (Exception e) {
            result = getDefault();
        }

        return result;
    }

    protected abstract Class<T> getRestApiExceptionClass();

    protected abstract T getDefault();
}
