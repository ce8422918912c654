package dk.daldelia.android;

import android.os.Bundle;
import android.os.Handler;

import dk.daldelia.android.integration.CoreApiExceptionWrapper;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.signing.OtpSigning;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.ErrorCode;
import dk.daldelia.android.task.IResponseListener;

/**
 * Retained worker that carries out one signing against the signing service: it requests the OTP
 * when started, then signs with the OTP, or collects the BankID/BISA result, and hands the final
 * StatusMessage (or error) to the listener of the transaction that needed the signing.
 */
public class SignWorkerFragment extends AbstractWorker<SignWorkerFragment.Callback> {

    /**
     * The keys carry the class name as prefix.
     */
    private static final String DATA_SIGNING_BASE = SignWorkerFragment.class.getName() + ".DATA_SIGNING_BASE";
    private static final String DATA_DOMAIN = SignWorkerFragment.class.getName() + ".DATA_DOMAIN";
    /**
     * BankID polling gives up after 40 retries 3 s apart, about 120 s after the first poll.
     */
    private static final long BANKID_RETRY_DELAY = 3000;
    private static final int BANKID_RETRY_COUNT = 40;

    /**
     * The signing progress, reported to the hosting activity.
     */
    public interface Callback {
        void otpReadyForInput();

        void otpSigningSuccessful();

        void otpSigningFailed();

        void otpSigningDone();

        void isCancable(boolean cancable);

        void onPinLockOut();
    }

    /** Held in the retained instance, so it survives a configuration change but not a process death */
    private IResponseListener<StatusMessage> originalTransactionListener;
    /**
     * Guards requestOtp, so a second start of the retained worker does not request a second OTP.
     */
    private boolean started;
    private AbstractAsync.AsyncTaskWrapper<String, StatusMessage> collectTask;
    private int collectCount;
    /**
     * Bound to the looper of the thread that creates the fragment; the delayed polls run there.
     */
    private final Handler handler = new Handler();
    private final Runnable collectRunnable = new Runnable() {
        @Override
        public void run() {
            bankIdMobileCollect();
        }
    };

    public static SignWorkerFragment newInstance(IResponseListener<StatusMessage> originalListener, SigningBase base,
                                                 OtpListenerNotificationDomainState domain) {
        SignWorkerFragment fragment = new SignWorkerFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_SIGNING_BASE, base);
        args.putSerializable(DATA_DOMAIN, domain);
        fragment.setArguments(args);
        fragment.originalTransactionListener = originalListener;
        return fragment;
    }

    public IResponseListener<StatusMessage> getOriginalTransactionListener() {
        return originalTransactionListener;
    }

    private SigningBase getSigningBase() {
        return (SigningBase) getArguments().getSerializable(DATA_SIGNING_BASE);
    }

    private OtpListenerNotificationDomainState getDomain() {
        return (OtpListenerNotificationDomainState) getArguments().getSerializable(DATA_DOMAIN);
    }

    /**
     * The OTP is requested once, when the worker first starts.
     */
    @Override
    protected void start() {
        super.start();
        if (!started) {
            started = true;
            requestOtp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending poll and cancels a running collect, so neither outlives the worker.
        cancelBankIdMobileCollect();
    }

    /**
     * Asks the service to send an OTP (or to start the BankID signing); the callback is told when
     * the user can give it.
     */
    public void requestOtp() {
        running();
        OTPService.requestOTP(new AbstractResponseListener<StatusMessage>(this) {
            // Only a failed request ends the signing in done(); on success the worker waits for
            // the user's OTP.
            private boolean failed;

            @Override
            public void success(StatusMessage result) {
                if (hasCallback()) {
                    getCallback().otpReadyForInput();
                }
            }

            @Override
            public void error(NetworkError networkError, StatusMessage result) {
                failed = true;
                forwardError(networkError, result);
            }

            @Override
            public void apiException(RestApiException apiException) {
                failed = true;
                forwardApiException(apiException);
            }

            @Override
            public void done() {
                stopped();
                // Without an OTP the signing cannot go on.
                if (failed) {
                    signingDone();
                }
            }
        }, getSigningBase());
    }

    /**
     * dismissCode becomes the request code of the listener.
     */
    public void signWithOtp(String pin, String sms, int dismissCode) {
        final OtpSigning otpSigning = new OtpSigning();
        otpSigning.setTransId(getSigningBase().getTransId());
        otpSigning.setPin(pin);
        otpSigning.setSms(sms);
        OTPService.getOTPRespone(new SigningListener(dismissCode), otpSigning, getDomain());
    }

    public void bisaCollect() {
        OTPService.bankIdCollect(new SigningListener(0), getSigningBase(), getDomain());
    }

    public void bankId2Collect() {
        OTPService.bankId2Collect(new SigningListener(0), getSigningBase(), getDomain());
    }

    /**
     * Polls the service until the user has signed with BankID on the mobile, the polls run out or
     * cancelBankIdMobileCollect stops it.
     */
    public void bankIdMobileCollect() {
        // collectCount is not reset here, so all collects of this worker share the one budget of
        // 40 retries.
        collectTask = OTPService.bankIdMobileCollect(new SigningListener(0) {
            private boolean retry;

            @Override
            public void apiException(RestApiException apiException) {
                // Only BANKID_RETRY with retries left schedules another poll; any other exception,
                // or a retry past the budget, goes down the normal failure path.
                if (CoreApiExceptionWrapper.newInstance(apiException).getApiExceptionType() == CoreApiExceptionWrapper.CoreApiExceptionType.BANKID_RETRY
                        && collectCount < BANKID_RETRY_COUNT) {
                    // Makes done() skip signingDone, so the signing stays open while the next poll
                    // is pending.
                    retry = true;
                    collectCount++;
                    handler.postDelayed(collectRunnable, BANKID_RETRY_DELAY);
                } else {
                    super.apiException(apiException);
                }
            }

            @Override
            public void done() {
                // A cancelled collect ends without signingDone or the done handling of
                // SigningListener.
                if (!retry && !isCanceled()) {
                    super.done();
                }
            }
        }, getSigningBase(), getDomain());
        // Must follow the listener's constructor, which makes the signing non-cancellable; the
        // BankID wait can be cancelled by the user.
        if (hasCallback()) {
            getCallback().isCancable(true);
        }
    }

    public void cancelBankIdMobileCollect() {
        // The pending poll is removed first, so it cannot start a new task once the collect is
        // cancelled.
        handler.removeCallbacks(collectRunnable);
        if (collectTask != null) {
            collectTask.doCancel(true);
            collectTask = null;
        }
    }

    private void forwardError(NetworkError networkError, StatusMessage result) {
        if (originalTransactionListener != null) {
            originalTransactionListener.error(networkError, result);
        }
    }

    private void forwardApiException(RestApiException apiException) {
        if (originalTransactionListener != null) {
            originalTransactionListener.apiException(apiException);
        }
    }

    /**
     * Ends the signing: the activity removes this worker, then the transaction is told it is done.
     */
    private void signingDone() {
        // The callback comes first, so the activity removes the worker before the transaction is
        // told it is done.
        if (hasCallback()) {
            getCallback().otpSigningDone();
        }
        if (originalTransactionListener != null) {
            originalTransactionListener.done();
        }
    }

    /**
     * Listener of a signing call: the result, status message and errors go to the transaction's
     * listener, except a locked PIN (UNAUTHORIZED), which goes to onPinLockOut, and a wrong PIN or
     * code (FORBIDDEN), whose message shows while the dialog stays open for another try.
     */
    private class SigningListener extends AbstractTransactionResponseListener {
        private boolean pinLockOut;
        private boolean wrongCode;

        SigningListener(int requestCode) {
            super(SignWorkerFragment.this, requestCode);
            // Every signing call marks the worker running and non-cancellable until its done().
            running();
            if (hasCallback()) {
                getCallback().isCancable(false);
            }
        }

        @Override
        public void success(StatusMessage result) {
            if (hasCallback()) {
                getCallback().otpSigningSuccessful();
            }
            if (originalTransactionListener != null) {
                originalTransactionListener.success(result);
            }
        }

        @Override
        public void handleStatusMessage(StatusMessage statusMsg) {
            // Status messages reach only a listener of this type; any other listener does not get
            // them.
            if (originalTransactionListener instanceof AbstractTransactionResponseListener) {
                ((AbstractTransactionResponseListener) originalTransactionListener).handleStatusMessage(statusMsg);
            }
        }

        @Override
        public void error(NetworkError networkError, StatusMessage result) {
            // A locked PIN is not forwarded to the transaction, and done() then leaves the signing
            // open.
            if (networkError.getErrorCode() == ErrorCode.UNAUTHORIZED) {
                pinLockOut = true;
                if (hasCallback()) {
                    getCallback().onPinLockOut();
                }
                return;
            }
            if (networkError.getErrorCode() == ErrorCode.FORBIDDEN) {
                wrongCode = true;
                // The message is shown, then otpReadyForInput lets the user enter the code again.
                super.error(networkError, result);
                if (hasCallback()) {
                    getCallback().otpReadyForInput();
                }
                return;
            }
            if (hasCallback()) {
                getCallback().otpSigningFailed();
            }
            forwardError(networkError, result);
        }

        @Override
        public void apiException(RestApiException apiException) {
            if (hasCallback()) {
                getCallback().otpSigningFailed();
            }
            forwardApiException(apiException);
        }

        @Override
        public void done() {
            stopped();
            if (hasCallback()) {
                getCallback().isCancable(true);
            }
            // After a PIN lockout or a wrong code the worker stays, so the signing is not
            // finished.
            if (!pinLockOut && !wrongCode) {
                signingDone();
            }
        }
    }
}
