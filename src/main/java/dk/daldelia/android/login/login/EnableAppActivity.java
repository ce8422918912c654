/*
 * Runs the app-enabling flow as fragments swapped in one content frame: conditions, then phone
 * number, then one-time code, ending with RESULT_OK and the selected agreement. A worker fragment,
 * added once by tag without a container, performs attestation and reports through callbacks. The
 * activity stores the token and routes each result to whichever of the conditions or OTP fragments
 * is visible. The token is kept in saved state across recreation and handed to the OTP fragment
 * together with the verified phone number. Picking a different agreement goes through
 * AgreementsActivity for a result.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class EnableAppActivity extends AbstractTaskActivity implements EnableAppConditionsFragment.Callback,
        EnableAppPhoneFragment.Callback, EnableAppOtpFragment.Callback, EnableAppWorker.Callback {

    /**
     * Fragments are found again by these tags after recreation, which keeps them from being added
     * twice.
     */
    private static final String TAG_FRAGMENT_CONDITIONS = EnableAppActivity.class.getName() + ".enableAppConditionsFragment";
    private static final String TAG_FRAGMENT_PHONE = EnableAppActivity.class.getName() + ".enableAppPhoneFragment";
    private static final String TAG_FRAGMENT_OTP = EnableAppActivity.class.getName() + ".enableAppOtpFragment";
    private static final String TAG_WORKER = EnableAppActivity.class.getName() + ".enableAppWorker";
    private static final String STATE_ATTESTATION_TOKEN = EnableAppActivity.class.getName() + ".attestationToken";

    /**
     * Passed as the alert id to showAlertDialog so alertOk can recognise this dialog.
     */
    private static final int UPDATE_GOOGLE_SERVICES = 0x1ef;
    protected static final int REQUEST_SELECT_DIFFERENT_AGREEMENT = 0x11;

    protected static final String DATA_SELECTED_AGREEMENT = EnableAppActivity.class.getName() + ".DATA_SELECTED_AGREEMENT";

    /**
     * Set from the launch intent, and replaced when another agreement is chosen in
     * onActivityResult.
     */
    private UserAndAgreement mSelectedAgreement;
    private String mPhoneNumber;
    private String mAttestationTokenResult;

    /**
     * The agreement rides in the intent extras and is read back in getAgreementArg.
     */
    public static Intent getLauncherIntent(Context context, UserAndAgreement agreement) {
        Intent intent = new Intent(context, EnableAppActivity.class);

        intent.putExtra(DATA_SELECTED_AGREEMENT, agreement);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the token saved by onSaveInstanceState; on first start it stays null.
        if (savedInstanceState != null) {
            mAttestationTokenResult = savedInstanceState.getString(STATE_ATTESTATION_TOKEN);
        }
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.enableAppToolbar);
        toolbar.setTitle(getTitleId());

        // After recreation the FragmentManager brings back the worker under TAG_WORKER, so a new
        // one is added only when none is found.
        if (getWorker() == null) {
            getSupportFragmentManager().beginTransaction().add(EnableAppWorker.newInstance(), TAG_WORKER).commit();
        }
        // Taken from the launch intent on every create.
        mSelectedAgreement = getAgreementArg();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity can still hand the token to the OTP fragment.
        outState.putString(STATE_ATTESTATION_TOKEN, mAttestationTokenResult);
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.None;
    }

    /**
     * Every fragment transaction in this activity places its fragment in this frame.
     */
    protected int getContentFrame() {
        return R.id.enableAppContentFrame;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean finishActivityOnDialogDismiss() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration configuration) {
        return true;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.enable_app_activity;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.login_enableApp_title;
    }

    // EnableAppOtpFragment callback
    @Override
    public void onAppEnabled() {
        // The result carries the agreement so the caller knows which one was enabled.
        Intent data = new Intent();
        data.putExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT, mSelectedAgreement);

        setResult(Activity.RESULT_OK, data);

        finish();
    }

    // EnableAppConditionFragment callback
    @Override
    public void onGoogleServicesUpdateRequired() {
        // Only the alert is shown here; the Play Store is opened from alertOk when the user
        // confirms.
        showAlertDialog(R.string.login_enableApp_error_googleservices_title,
                R.string.login_enableApp_error_googleservices_label, UPDATE_GOOGLE_SERVICES);
    }

    // EnableAppConditionFragment callback
    @Override
    public void onConditionsAccepted() {
        // replace removes the conditions fragment from the frame.
        showPhoneFragment();
    }

    // EnableAppPhoneFragment callback
    @Override
    public void onPhoneNumberVerified(String phoneNumber) {
        // Stored before showOtpFragment because the number is passed into the OTP fragment's
        // arguments.
        mPhoneNumber = phoneNumber;
        showOtpFragment();
    }

    // AbstractTaskActivity callback
    // the alert dialogs
    @Override
    public void alertOk(int id) {
        super.alertOk(id);
        // check if we're to update google services from google play
        if (id == UPDATE_GOOGLE_SERVICES) {
            // Opens the Play Store listing for Google Play services through a market: URI;
            // startActivity throws ActivityNotFoundException if no installed app handles it.
            final String appPackageName = "com.google.android.gms";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        }
    }

    // EnableAppWorker callback
    @Override
    public void onWorkerReady() {
        // Adds the conditions screen only when none exists under its tag, so a worker reporting
        // ready again after recreation does not stack a second one.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_CONDITIONS);

        if (fragment == null) {
            fragmentManager.beginTransaction().
                    add(getContentFrame(), EnableAppConditionsFragment.newInstance(), TAG_FRAGMENT_CONDITIONS).commit();
        }
    }

    // EnableAppConditionFragment callback
    @Override
    public void onRequestAttestation() {
        // If no worker is found the request is dropped, and the conditions screen's own timer
        // later switches it to retry.
        EnableAppWorker worker = getWorker();
        if (worker != null) {
            worker.getNonceAndRequestAttestation();
        }
    }

    // EnableAppWorker callback
    @Override
    public void onAttestationFailed(int statusCode) {
        DefaultToast.showLongToast(getString(R.string.login_enableApp_conditions_progress_error) + " (" + Integer.toString(statusCode) + ")");
        EnableAppConditionsFragment conditionsFragment = ((EnableAppConditionsFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_FRAGMENT_CONDITIONS));
        // The conditions screen is checked first. If neither fragment is visible, the user gets
        // only the toast.
        if (conditionsFragment != null && conditionsFragment.isVisible()) {
            conditionsFragment.setStateRetry();
        } else {
            EnableAppOtpFragment otpFragmentment = ((EnableAppOtpFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_FRAGMENT_OTP));
            if (otpFragmentment != null && otpFragmentment.isVisible()) {
                otpFragmentment.attestationRefreshFailed();
            }
        }
    }

    // EnableAppWorker callback
    @Override
    public void onAttestationSuccess(String attestationTokenResult) {
        // Stored whichever screen is visible, so a later showOtpFragment passes the newest token.
        mAttestationTokenResult = attestationTokenResult;
        EnableAppConditionsFragment conditionsFragment = ((EnableAppConditionsFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_FRAGMENT_CONDITIONS));
        if (conditionsFragment != null && conditionsFragment.isVisible()) {
            conditionsFragment.setStateProceed();
        } else {
            EnableAppOtpFragment otpFragmentment = ((EnableAppOtpFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_FRAGMENT_OTP));
            if (otpFragmentment != null && otpFragmentment.isVisible()) {
                otpFragmentment.attestationRefreshed(attestationTokenResult);
            }
        }
    }

    // Called after AgreementsActivity has selected new agreement and forwarded this
    // agreement in result data.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK swaps in the chosen agreement and rebuilds the phone screen if it is showing,
        // so the number view reflects the new agreement.
        if (requestCode == REQUEST_SELECT_DIFFERENT_AGREEMENT) {
            if (resultCode == Activity.RESULT_OK) {
                mSelectedAgreement = (UserAndAgreement) data.getSerializableExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT);
                // restart enableAppPhone screen
                EnableAppPhoneFragment enableAppPhoneFragment = ((EnableAppPhoneFragment) getSupportFragmentManager()
                        .findFragmentByTag(TAG_FRAGMENT_PHONE));
                if (enableAppPhoneFragment != null && enableAppPhoneFragment.isVisible()) {
                    enableAppPhoneFragment.setupPhoneNumberView();
                }
            } else if (data != null) {
                // Any other result with data (an agreement that needs no enabling) reads the
                // agreement and ends the flow as enabled; backing out returns no data.
                mSelectedAgreement = (UserAndAgreement) data.getSerializableExtra(EnableAppActivity.DATA_SELECTED_AGREEMENT);
                onAppEnabled();
            }
        } else {
            // Request codes other than REQUEST_SELECT_DIFFERENT_AGREEMENT are left to the base
            // class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSelectAgreement() {
        Intent intent = AgreementsActivity.getLauncherIntent(this, true);
        // The request code is also put in the extras so the launched activity can read it.
        intent.putExtra("requestCode", REQUEST_SELECT_DIFFERENT_AGREEMENT);
        startActivityForResult(intent, REQUEST_SELECT_DIFFERENT_AGREEMENT);
    }

    // private methods

    private EnableAppWorker getWorker() {
        // Returns null until the worker transaction from onCreate has been committed.
        return (EnableAppWorker) getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
    }

    private UserAndAgreement getAgreementArg() {
        return (UserAndAgreement) getIntent().getExtras().getSerializable(DATA_SELECTED_AGREEMENT);
    }

    private void showPhoneFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(getContentFrame(), EnableAppPhoneFragment.newInstance(), TAG_FRAGMENT_PHONE);
        transaction.commit();
    }

    private void showOtpFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The token is captured into the OTP fragment when it is created; later refreshes reach it
        // through attestationRefreshed.
        transaction.replace(getContentFrame(), EnableAppOtpFragment.newInstance(mAttestationTokenResult, mPhoneNumber), TAG_FRAGMENT_OTP);
        transaction.commit();
    }

}
