/*
 * Listener whose callbacks all do nothing. Because getContext returns null, AbstractAsync routes
 * every finished task to destroyed and only advances TaskQueue, so success and apiException are
 * never reached. error can still arrive from onPreExecute when there is no network.
 */
package dk.daldelia.android.task;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;

@SuppressWarnings("unused")
public class SilentListener<T> implements IResponseListener<T> {

    @Override
    public ActivityProvider getActivityProvider() {
        return null;
    }

    @Override
    public void preExecute() {

    }

    @Override
    public void success(T t) {

    }

    @Override
    public void error(NetworkError networkError, T t) {

    }

    @Override
    public void apiException(RestApiException apiException) {

    }

    @Override
    public void apiException(RestApiException apiException, SigningDetail details) {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void destroyed(T result) {

    }

    @Override
    public void done() {

    }

    @Override
    public boolean isDoneHandledByListener() {
        return false;
    }

    @Override
    public AbstractTaskActivity getContext() {
        return null;
    }

    @Override
    public OtpListenerNotificationDomainState getOtpListenerNotificationDomainState() {
        return null;
    }
}
