/*
 * Listener base that ignores errors, API exceptions, cancel and lifecycle callbacks. It also
 * returns no context, no activity provider and no OTP domain. Its one behavior is in destroyed,
 * which hands the result on to success.
 */
package dk.daldelia.android;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.task.IResponseListener;

/**
 * Same as {@link AbstractResponseListener} but does not show an error dialog
 * 
 */
public abstract class AbstractSilentResponseListener<T> implements IResponseListener<T> {

    @Override
    public void cancel() {
        // Nothing
    }

    @Override
    public ActivityProvider getActivityProvider() {
        // Returns null, unlike AbstractResponseListener, so no task activity can be reached
        // through this listener.
        return null;
    }

    @Override
    public AbstractTaskActivity getContext() {
        return null;
    }

    @Override
    public OtpListenerNotificationDomainState getOtpListenerNotificationDomainState(){
        return null;
    }

    @Override
    public boolean isDoneHandledByListener(){
        // Always false: this base never takes over done handling.
        return false;
    }

    @Override
    // We do not display any dialog here
    public void error(NetworkError error, T result) {
        // Nothing
    }

    @Override
    public void apiException(RestApiException ae) {
        // Nothing
    }

    @Override
    public void apiException(RestApiException ae, SigningDetail signingDetail) {
        // Nothing
    }

    @Override
    public void preExecute() {
        // Nothing
    }

    @Override
    public void destroyed(T result) {
        // The result goes to success unchanged, so success also runs when the task reports it was
        // destroyed.
        success(result);
    }

    @Override
    public void done() {
        // Nothing
    }

}
