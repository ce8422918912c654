/*
 * Coordinates signing of a transaction inside a task activity and hands each decision to a State
 * strategy read from the bank configuration in onCreate. startSign lets the state choose one of
 * three paths: an OTP dialog plus a headless SignWorkerFragment, a biometric dialog, or, for
 * SEState, a progress dialog plus worker. The worker later calls otpReadyForInput, otpSigningDone
 * or a cancel, and these route back to a sign state. Dialogs and the worker are found again by
 * fragment tag, so at most one of each is looked up at a time. Values for the biometric path are
 * kept in static fields so usePinSigning can fall back to OTP.
 */
package dk.daldelia.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.SigningType;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.task.IResponseListener;

public abstract class AbstractSignActivity extends AbstractTaskActivity implements SignWorkerFragment.Callback, AbstractSigningFragment.SigningListener, BiometricSigningFragment.Callback {

    private static final String TAG = AbstractSignActivity.class.getSimpleName() + ".TAG";
    /**
     * The signing dialog is shown and found under this tag; startOtpTransaction and
     * startBiometricTransaction both treat a fragment here as a dialog already open and return
     * early.
     */
    private static final String TAG_SIGN_FRAGMENT_DIALOG = AbstractSignActivity.class.getName() + ".TAG_SIGN_FRAGMENT_DIALOG";
    private static final String TAG_SIGN_BIOMETRIC_FRAGMENT = AbstractSignActivity.class.getName() + ".TAG_SIGN_BIOMETRIC_FRAGMENT";
    private static final String TAG_OTP_WORKER = "TAG_OTP_WORKER";
    /**
     * onActivityResult matches this code to resume the worker after the BISA activity returns.
     */
    private static final int BISA_REQUEST_CODE = 99;

    /**
     * These static fields are shared by every instance of the activity and outlive it.
     * DKState.startSign writes mSigningDetail on every call and the other three only on the
     * biometric path; usePinSigning reads all four.
     */
    private static IResponseListener<StatusMessage> mOriginalTransactionListener;
    /**
     * Null until onCreate runs, so startSign must not be called before it.
     */
    private State state = null;
    private static OtpListenerNotificationDomainState mOtpListenerNotificationDomain;
    private static SigningBase mAbstractSigningBase;
    private static SigningDetail mSigningDetail;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callbacks below read the sign state again from getBankConfiguration() and do not use
        // this field.
        state = MobilebankConfiguration.getInstance().getSignState();
    }

    /**
     * @param otpListenerNotificationDomainState Used to Notify the OTP-Listener on which domain the current OTP Session will do work on.
     */
    public void startSign(IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase,
                          SigningDetail signingDetail, OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        state.startSign(this, originalTransactionListener, signingBase, signingDetail, otpListenerNotificationDomainState);
    }

    private void startBankIdTransaction(IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase,
                                        OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        // The SE path shows only a progress dialog and no signing dialog, which matches
        // SEState.getSigningDialog returning null.
        showProgressDialog(R.string.sign_inProgress_label);
        startOtpWorker(originalTransactionListener, signingBase, otpListenerNotificationDomainState);
    }

    private void startOtpTransaction(IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase,
                                     SigningDetail signingDetail, OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        // If there's already a dialog we just wait
        if (getOtpDialog() != null) {
            return;
        }

        // This needs a state whose getSigningDialog returns a dialog, because SEState returns
        // null; usePinSigning also reaches this method whatever the state is.
        AbstractSigningFragment signingFragment = getStateDialog();

        signingFragment.show(getSupportFragmentManager(), TAG_SIGN_FRAGMENT_DIALOG);
        // The dialog is shown first, so otpDialogReadyForInput can later find it by tag and reuse
        // it instead of creating a second one.
        startOtpWorker(originalTransactionListener, signingBase, otpListenerNotificationDomainState);

    }

    private void startBiometricTransaction (IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase,
                                            SigningDetail signingDetail, OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        // If there's already a dialog we just wait
        if (getOtpDialog() != null) {
            return;
        }

        // No worker is started on this path; the fragment gets the listener directly and reports
        // back through the BiometricSigningFragment.Callback methods.
        BiometricSigningFragment biometricSigningFragment = BiometricSigningFragment.newInstance(signingBase, signingDetail,
                originalTransactionListener);
        biometricSigningFragment.show(getSupportFragmentManager(), TAG_SIGN_BIOMETRIC_FRAGMENT);

    }

    /**
     * OTP worker will call the api
     *
     * @param originalTransactionListener Listener of the original transaction
     * @param abstractSigningBase         Keeps the {operation, objectToSign} which has to be remembered across OTP calls.
     * @param otpListenerDomain           OTP Domain in which the SignActivity will encompass.
     */
    private void startOtpWorker(IResponseListener<StatusMessage> originalTransactionListener, SigningBase abstractSigningBase,
                                OtpListenerNotificationDomainState otpListenerDomain) {
        // Any old worker is removed in the same transaction that adds the new one, so after commit
        // only the new instance carries TAG_OTP_WORKER.
        final SignWorkerFragment otpWorker = getOtpWorker();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (otpWorker != null) {
            transaction.remove(otpWorker);
        }
        SignWorkerFragment workerFragment = SignWorkerFragment.newInstance(originalTransactionListener, abstractSigningBase, otpListenerDomain);

        transaction.add(workerFragment, TAG_OTP_WORKER);
        transaction.commit();
    }

    private AbstractSigningFragment getStateDialog() {
        return state.getSigningDialog();
    }

    private AbstractSigningFragment getOtpDialog() {
        return (AbstractSigningFragment) getSupportFragmentManager().findFragmentByTag(TAG_SIGN_FRAGMENT_DIALOG);
    }

    private BiometricSigningFragment getBiometricSigningFragment() {
        return (BiometricSigningFragment) getSupportFragmentManager().findFragmentByTag(TAG_SIGN_BIOMETRIC_FRAGMENT);
    }

    private SignWorkerFragment getOtpWorker() {
        return (SignWorkerFragment) getSupportFragmentManager().findFragmentByTag(TAG_OTP_WORKER);
    }

    /**
     * Called when the API is ready for input.
     */
    @Override
    public void otpReadyForInput() {
        getBankConfiguration().getSignState().signReadyForInput(this);
    }

    private void startBisa() {
        // The result comes back in onActivityResult under BISA_REQUEST_CODE.
        startActivityForResult(getBankConfiguration().getBisaIntent(), BISA_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored on the BISA path: the worker is told to collect whatever
        // the outcome, and nothing happens if no worker is attached.
        if (requestCode == BISA_REQUEST_CODE) {
            final SignWorkerFragment signWorkerFragment = getOtpWorker();
            if (signWorkerFragment != null) {
                signWorkerFragment.bisaCollect();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void otpDialogReadyForInput() {
        // If the dialog is not there, we open it in a useable state and focus the OTP field
        AbstractSigningFragment dialog = getOtpDialog();

        // With no dialog open, a new one is built from the state, enabled before it is shown, then
        // signalled ready, and the menu spinner is hidden; a dialog already open only gets the
        // ready signal.
        if (dialog == null) {
            dialog = getStateDialog();
            dialog.setEnabled(true);
            dialog.show(getSupportFragmentManager(), TAG_SIGN_FRAGMENT_DIALOG);
            dialog.otpReadyforInput();
            hideMenuProgressIndicator();
        } else {
            dialog.otpReadyforInput();
        }
    }

    /**
     * Final and empty, so subclasses cannot react to a single attempt's outcome; completion
     * arrives only through otpSigningDone or otpCancelled.
     */
    @Override
    public final void otpSigningSuccessful() {
        // Nothing
    }

    @Override
    public final void otpSigningFailed() {
        // Nothing
    }

    /**
     * OtpSigning is done
     */
    @Override
    public final void otpSigningDone() {
        /**
         * The listener is notified, remove the workerFragment
         */
        if (getOtpWorker() != null) {
            // getOtpWorker is looked up twice here; both lookups go to the same fragment manager
            // before this transaction commits.
            getSupportFragmentManager().beginTransaction().remove(getOtpWorker()).commit();
        }
        /**
         * Proceed with the success-state
         */
        getBankConfiguration().getSignState().signDone(this);
    }

    /**
     * The user has cancelled - the sign state handles it.
     */
    @Override
    public final void otpCancelled() {
        getBankConfiguration().getSignState().onCancelled(this);
    }

    @Override
    public void isCancable(boolean cancable) {
        // This only affects a dialog already shown under the tag; with no dialog the value is
        // dropped, and a dialog created later starts cancelable because its default is true.
        AbstractSigningFragment dialog = getOtpDialog();
        if (dialog != null) {
            dialog.setIsCancable(cancable);
        }
    }

    private void dismissOtpDialog() {
        AbstractSigningFragment dialog = getOtpDialog();

        // If there is no dialog, we do nothing
        if (dialog == null) {
            return;
        }

        // Simply dismiss :)
        boolean isDestroyed = isTaskActivityDestroyed();
        // Dismiss is skipped while the activity is destroyed or finishing, and the dialog is then
        // left as it is.
        if (!isDestroyed && !isFinishing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void requestOtp() {
        // This requires a worker under TAG_OTP_WORKER; unlike the otpSubmitted methods, there is
        // no null check.
        getOtpWorker().requestOtp();
    }

    @Override
    public void otpSubmitted(String pinCode, String smsCode, int dismissCode) {
        SignWorkerFragment worker = getOtpWorker();
        if (worker != null) {
            worker.signWithOtp(pinCode, smsCode, dismissCode);
        }
    }

    @Override
    public void otpSubmitted() {
        SignWorkerFragment worker = getOtpWorker();
        if (worker != null) {
            // The no-argument submit sends no codes; it asks the worker to run its BankID 2
            // collect step.
            worker.bankId2Collect();
        }
    }

    @Override
    public void onPinLockOut() {
        // The order is dismiss the dialog, tell the user, then log out and restart, so the dialog
        // is gone before the session ends.
        dismissOtpDialog();
        DefaultToast.showLongToast(R.string.sign_userpinlockout_error);
        logoutAndRestart();
    }

    @Override
    public void biometricSigningCancelled() {
        // The original listener gets done() and the fragment is dismissed only while the activity
        // can still act on fragments; the menu spinner and items are restored in every case.
        BiometricSigningFragment
                biometricSigningFragment = getBiometricSigningFragment();

        if (biometricSigningFragment != null) {
            boolean isDestroyed = isTaskActivityDestroyed();

            if (!isDestroyed && !isFinishing()) {
                if (biometricSigningFragment.getOriginalTransactionListener() != null)
                    biometricSigningFragment.getOriginalTransactionListener().done();
                biometricSigningFragment.dismiss();
            }
        }
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void biometricSigningSucces() {
        // Only the menu is restored here; the fragment is dismissed later in biometricSigningDone.
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void biometricSigningError(NetworkError error, Object result) {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void usePinSigning() {
        // This dismisses the biometric dialog, which also calls done() on its listener, and then
        // starts OTP signing with the values DKState.startSign saved statically. Those values are
        // null if startSign never took the biometric path in this process.
        biometricSigningCancelled();
        startOtpTransaction(mOriginalTransactionListener, mAbstractSigningBase, mSigningDetail, mOtpListenerNotificationDomain);
    }

    @Override
    public void biometricSigningDone() {
        // Same steps as biometricSigningCancelled, but the menu is not restored here;
        // biometricSigningSucces does that.
        BiometricSigningFragment
                biometricSigningFragment = getBiometricSigningFragment();

        if (biometricSigningFragment != null) {
            boolean isDestroyed = isTaskActivityDestroyed();

            if (!isDestroyed && !isFinishing()) {
                if (biometricSigningFragment.getOriginalTransactionListener() != null)
                    biometricSigningFragment.getOriginalTransactionListener().done();
                biometricSigningFragment.dismiss();
            }
        }
    }

    @Override
    public void errorDismissed(int requestCode, int responseCode) {

    }

    @Override
    protected boolean isSecure() {
        // Always true for signing screens; its effect depends on how AbstractTaskActivity uses
        // isSecure.
        return true;
    }

    /**
     * Strategy that decides how signing starts, which dialog it uses, and how ready, done and
     * cancel events are handled. DKState covers OTP or biometric signing and its two BankID
     * subclasses override parts of it; SEState is a separate flow.
     */
    public interface State {
        void signReadyForInput(AbstractSignActivity activity);

        void signDone(AbstractSignActivity activity);

        void startSign(AbstractSignActivity activity, IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase, SigningDetail signingDetail,
                       OtpListenerNotificationDomainState otpListenerNotificationDomainState);

        AbstractSigningFragment getSigningDialog();

        void onCancelled(AbstractSignActivity abstractSignActivity);
    }

    public static class DKState implements State {

        @Override
        public void signReadyForInput(AbstractSignActivity activity) {
            activity.hideMenuProgressIndicator();
            activity.enableMenuItems(true);
            activity.otpDialogReadyForInput();
        }

        @Override
        public void signDone(AbstractSignActivity activity) {
            // Dismissing is skipped if the activity is destroyed or finishing, but the menu items
            // are re-enabled anyway.
            activity.dismissOtpDialog();
            activity.enableMenuItems(true);
        }

        @Override
        public void startSign(AbstractSignActivity activity, IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase,
                              SigningDetail signingDetail, OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
            // This is stored before the branch, so usePinSigning sees the detail of the latest
            // call even when OTP was chosen.
            mSigningDetail = signingDetail;

            // Biometric signing is chosen only when the detail asks for BIOMETRIC_TOKEN, the
            // fingerprint status is OK and fingerprint is enabled; a null detail or any failed
            // check goes to OTP.
            if(signingDetail != null && signingDetail.getSigningType().equals(SigningType.BIOMETRIC_TOKEN)
                    && FingerprintKeystoreManager.getFingerprintStatus().equals(FingerprintKeystoreManager.Status.OK)
                    && FingerprintKeystoreManager.isFingerprintEnabled()) {
                // These are saved for usePinSigning, which may run after the biometric dialog
                // hands over to PIN entry.
                mOriginalTransactionListener = originalTransactionListener;
                mAbstractSigningBase = signingBase;
                mOtpListenerNotificationDomain = otpListenerNotificationDomainState;
                activity.startBiometricTransaction(originalTransactionListener, signingBase, signingDetail, otpListenerNotificationDomainState);
            } else {
                activity.startOtpTransaction(originalTransactionListener, signingBase, signingDetail, otpListenerNotificationDomainState);
            }
        }

        @Override
        public AbstractSigningFragment getSigningDialog() {
            // A new dialog instance is built on every call; the activity shows it under the shared
            // tag.
            return OtpFragmentDialog.newInstance();
        }

        @Override
        public void onCancelled(AbstractSignActivity activity) {
            // When the user cancels, finish signing and notify the listener
            final SignWorkerFragment signWorker = activity.getOtpWorker();
            if (signWorker != null) {
                // otpSigningDone removes the worker and runs signDone, but the local reference
                // taken above still reaches the worker's listener, which then gets done().
                activity.otpSigningDone();

                IResponseListener responseListener = signWorker.getOriginalTransactionListener();
                if (responseListener != null) {
                    responseListener.done();
                }
            }
        }
    }

    /**
     * BankID mobile variant: after the usual ready handling it starts the worker's collect step,
     * it uses its own dialog, and on cancel it only stops that collect instead of finishing
     * signing.
     */
    public static class BankIdMobileState extends DKState {
        @Override
        public void signReadyForInput(AbstractSignActivity activity) {
            super.signReadyForInput(activity);

            SignWorkerFragment signWorkerFragment = activity.getOtpWorker();
            if (signWorkerFragment != null) {
                signWorkerFragment.bankIdMobileCollect();
            }
        }

        @Override
        public AbstractSigningFragment getSigningDialog() {
            return BankIdMobileSignDialog.newInstance();
        }

        @Override
        public void onCancelled(AbstractSignActivity activity) {
            final SignWorkerFragment signWorker = activity.getOtpWorker();
            if (signWorker != null) {
                signWorker.cancelBankIdMobileCollect();
            }
        }

    }

    /**
     * BankID 2 variant: it uses its own dialog and, on cancel, runs DKState's finish-and-done
     * steps before cancelling the original listener as well.
     */
    public static class BankId2State extends DKState {
        @Override
        public AbstractSigningFragment getSigningDialog() {
            return BankId2SignDialog.newInstance();
        }

        @Override
        public void onCancelled(AbstractSignActivity activity) {
            super.onCancelled(activity);
            // The worker is looked up again after super.onCancelled; if none is found by tag, the
            // listener is not cancelled.
            SignWorkerFragment signworker = activity.getOtpWorker();
            if (signworker != null) {
                signworker.getOriginalTransactionListener().cancel();
            }
        }

    }

    /**
     * SE flow: there is no signing dialog, ready launches the BISA activity, done clears the menu
     * spinner and the progress dialog, and cancel does nothing.
     */
    public static class SEState implements State {
        @Override
        public void signReadyForInput(AbstractSignActivity activity) {
            activity.enableMenuItems(true);
            activity.startBisa();
        }

        @Override
        public void signDone(AbstractSignActivity activity) {
            activity.hideMenuProgressIndicator();
            activity.enableMenuItems(true);
            activity.cancelProgressDialog();
        }

        @Override
        public void startSign(AbstractSignActivity activity, IResponseListener<StatusMessage> originalTransactionListener, SigningBase signingBase,
                              SigningDetail signingDetail, OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
            // signingDetail is not used on this path; every SE signing goes through the BankID
            // transaction.
            activity.startBankIdTransaction(originalTransactionListener, signingBase, otpListenerNotificationDomainState);
        }

        @Override
        public AbstractSigningFragment getSigningDialog() {
            return null;
        }

        @Override
        public void onCancelled(AbstractSignActivity activity) {

        }
    }

}
