/*
 * Handles server responses to transaction calls that carry a StatusMessage. When a call fails
 * because signing is needed and the current activity is an AbstractSignActivity, the listener
 * marks itself as handling the outcome and starts signing for the transaction id in the exception,
 * passing itself as the callback. Any other error goes to the base listener. A non-empty status
 * message is shown as a long toast, or as a dialog that must be confirmed when touch exploration
 * is on.
 */
package dk.daldelia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.CoreApiExceptionWrapper;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.model.signing.SigningDetail;

public abstract class AbstractTransactionResponseListener extends AbstractResponseListener<StatusMessage> {


    /**
     * Defaults to the ALL notification domain state for OTP listeners.
     */
    public AbstractTransactionResponseListener(ActivityProvider activityProvider) {
        super(activityProvider, OtpListenerNotificationDomainState.ALL);
    }

    public AbstractTransactionResponseListener(ActivityProvider activityProvider, OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        super(activityProvider, otpListenerNotificationDomainState);
    }

    public AbstractTransactionResponseListener(ActivityProvider activityProvider, int requestCode) {
        super(activityProvider, requestCode);
    }

    @Override
    public void apiException(RestApiException restApiException) {
        // The wrapper classifies the exception. Only SIGNING_NEEDED leads to signing; if the
        // activity is not an AbstractSignActivity, nothing further happens for that exception.
        if (CoreApiExceptionWrapper.newInstance(restApiException).getApiExceptionType() == CoreApiExceptionWrapper.CoreApiExceptionType.SIGNING_NEEDED) {
            AbstractTaskActivity context = getContext();
            if (context instanceof AbstractSignActivity) {
                // Set before startSign so the inherited flag already shows this listener as
                // handling the result when signing begins.
                isDoneHandledByListener = true;
                // The SigningBase carries only the transaction id taken from the exception.
                SigningBase base = new SigningBase();
                base.setTransId(restApiException.getTransactionId());
                AbstractSignActivity activity = (AbstractSignActivity) context;
                activity.startSign(this, base, null, getOtpListenerNotificationDomainState());
            }
        } else {
            super.apiException(restApiException);
        }
    }

    @Override
    public void apiException(RestApiException restApiException, SigningDetail signingDetail) {
        // Same path as the single-argument overload, but the signing detail is passed on to
        // startSign instead of null. Other errors go to the one-argument super method, so the
        // detail is not passed there.
        if (CoreApiExceptionWrapper.newInstance(restApiException).getApiExceptionType() == CoreApiExceptionWrapper.CoreApiExceptionType.SIGNING_NEEDED) {
            AbstractTaskActivity context = getContext();
            if (context instanceof AbstractSignActivity) {
                isDoneHandledByListener = true;
                SigningBase base = new SigningBase();
                base.setTransId(restApiException.getTransactionId());
                AbstractSignActivity activity = (AbstractSignActivity) context;
                activity.startSign(this, base, signingDetail, getOtpListenerNotificationDomainState());
            }
        } else {
            super.apiException(restApiException);
        }
    }

    /**
     * Handler for status message from server
     *
     * @param statusMsg the response from server
     */
    public void handleStatusMessage(StatusMessage statusMsg) {

        // A null message or an empty text shows nothing.
        if (statusMsg != null && !TextUtils.isEmpty(statusMsg.getStatusMsg())) {
            // Under touch exploration a non-cancelable dialog replaces the toast, so the user has
            // to confirm the message with OK.
            if (((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(statusMsg.getStatusMsg())
                        .setCancelable(false)
                        .setPositiveButton(getContext().getResources().getString(R.string.app_ok_action), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The activity is read again at click time and checked for null,
                                // because the dialog can be clicked after the activity is gone.
                                // The activity is finished only if it asks for that on dismiss.
                                if(getContext() != null && getContext().finishActivityOnDialogDismiss()) {
                                    getContext().finish();
                                }
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                DefaultToast.showLongToast(statusMsg.getStatusMsg());
            }
        }
    }
}
