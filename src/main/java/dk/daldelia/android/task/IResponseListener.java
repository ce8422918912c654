/*
 * Callback contract that AbstractAsync drives: preExecute before the work, then one of success,
 * error, apiException or destroyed, then done unless isDoneHandledByListener returns true. error
 * can also arrive from pre-execution with a null result.
 */
package dk.daldelia.android.task;

import androidx.annotation.Nullable;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;

public interface IResponseListener<T> {

    ActivityProvider getActivityProvider();

    void preExecute();

    void success(T result);

    void error(NetworkError networkError, T result);

    void apiException(RestApiException apiException);

    void apiException(RestApiException apiException, SigningDetail details);

    void cancel();

    void destroyed(T result);

    void done();

    boolean isDoneHandledByListener();

    /**
     * A null or finishing activity makes AbstractAsync call destroyed instead of delivering the
     * result.
     */
    @Nullable
    AbstractTaskActivity getContext();

    @Nullable
    OtpListenerNotificationDomainState getOtpListenerNotificationDomainState();
}
