/*
 * Base task listener that keeps an ActivityProvider and, on a network error, asks the provider's
 * task activity to show an error dialog with the error's title and message. The dialog carries
 * deleteSession false, error code 0 and this listener's request code. API exceptions and the
 * lifecycle callbacks do nothing, and cancel() only raises a flag that subclasses read through
 * isCanceled(). Three constructors set the provider alone, the provider with an OTP notification
 * domain, or the provider with a request code; any value not given stays null or 0.
 */
package dk.daldelia.android;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.responses.StatusMessage;
import dk.daldelia.android.responses.StatusMessageApi;
import dk.daldelia.android.task.IResponseListener;

/**
 * Same as {@link AbstractSilentResponseListener} but shows an error dialog if an error occurs.
 *
 */
public abstract class AbstractResponseListener<T> implements IResponseListener<T> {

    // Requires a context
    private ActivityProvider activityProvider;
    /**
     * Forwarded to commitErrorDialog; it stays 0 unless the requestCode constructor is used.
     */
    private int requestCode;
    private OtpListenerNotificationDomainState otpListenerDomain;

    private boolean canceled = false;
    /**
     * Package-visible and never set in this class, so isDoneHandledByListener reports false unless
     * code in the same package sets it.
     */
    boolean isDoneHandledByListener= false;

    public AbstractResponseListener(ActivityProvider provider) {
        this.activityProvider = provider;
    }

    @Override
    public void cancel() {
        // Only records the flag; nothing here stops work or skips callbacks, so subclasses must
        // check isCanceled() themselves.
        canceled = true;
    }

    protected boolean isCanceled() {
        return canceled;
    }

    @Override
    public void error(NetworkError error, T result) {
        // Display an error dialog
        showGenericErrorDialog(new StatusMessageApi(error.getTitle(), error.getMessage()), false, 0);
    }

    @Override
    public void apiException(RestApiException ae) {
        // Nothing
    }

    @Override
    public void apiException(RestApiException ae, SigningDetail signingDetail) {
        // Nothing
    }

    // OTP Notification Domain
    public AbstractResponseListener(ActivityProvider provider,OtpListenerNotificationDomainState otpListenerNotificationDomainState ){
        this(provider);
        this.otpListenerDomain = otpListenerNotificationDomainState;
    }

    @Override
    public AbstractTaskActivity getContext() {
        return activityProvider.getTaskActivity();
    }

    @Override
    public ActivityProvider getActivityProvider() {
        return this.activityProvider;
    }

    @Override
    public OtpListenerNotificationDomainState getOtpListenerNotificationDomainState() { return otpListenerDomain; }

    @Override
    public boolean isDoneHandledByListener() {
        return isDoneHandledByListener;
    }

    @Override
    public void preExecute() {
    }

    @Override
    public void destroyed(T result) {
    }

    @Override
    public void done() {
    }

    private void showGenericErrorDialog(StatusMessage statusMessage, boolean deleteSession, int errorCode) {
        // With no task activity available from the provider, the error is dropped without a
        // dialog.
        if(getContext() != null)
            getContext().commitErrorDialog(statusMessage.getTitle(), statusMessage.getMessage(), deleteSession, errorCode, this.requestCode);
    }

    public AbstractResponseListener(ActivityProvider provider, int requestCode) {
        this(provider);
        this.requestCode = requestCode;
    }
}
