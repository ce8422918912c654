/*
 * Builds the settings entries that depend on login and bank configuration, namely a fingerprint
 * login switch plus customer and agreement number rows, inside the "general" category. onCreate
 * captures the bank flag and login state once, and those cached values gate every later refresh.
 * The switch never applies a toggle itself: turning it on with an OK device status asks the host
 * activity through Callback to start enrolment, and anything else disables fingerprint login and
 * redraws. refreshFingerprintStatus sets the checked state, summary and tap action from the
 * current device status and runs again on every resume, so changes made in system settings show
 * up.
 */
package dk.daldelia.mobilebank.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;

import dk.daldelia.android.BaseSettingsFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.mobilebank.R;

public class SettingsFragment extends BaseSettingsFragment {

    /**
     * Orders place the fingerprint switch (10) above the customer row (30), which sits above the
     * agreement row (31) within the category.
     */
    private static final int PREFERENCES_SETTINGS_FINGERPRINT_ORDER = 10;

    private static final int PREFERENCES_SETTINGS_CUSTOMER_ORDER = 30;

    private static final int PREFERENCES_SETTINGS_AGREEMENT_ORDER = 31;

    /**
     * Key looked up with findPreference; when no category has it, none of the three entries is
     * added.
     */
    private static final String PREFERENCES_SETTINGS_CATEGORY_GENERAL = "general";

    /**
     * Captured once in onCreate and not updated afterwards.
     */
    private boolean mBankEnabledFingerprint;

    private boolean mIsLoggedIn;

    private SwitchPreference mFingerprintLoginPreference;

    private Callback mListener;

    private PreferenceCategory mGeneralPreferenceCategory;

    /**
     * Last status read by refreshFingerprintStatus; the change listener compares against it rather
     * than querying again.
     */
    private FingerprintKeystoreManager.Status mFingerprintStatus;

    public interface Callback extends BaseSettingsFragment.Callback {

        void onFingerprintLoginEnable();

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement Callback, otherwise this cast throws ClassCastException.
        mListener = (Callback) context;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Platform fragments call onAttach(Context) only from API 23 on, so older versions set the
        // listener here instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mListener = (Callback) activity;
        }
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppConfigurationModel appConfiguration = AbstractService.getSessionHandler().getAppConfiguration();
        // A missing app configuration counts as fingerprint login not enabled by the bank.
        mBankEnabledFingerprint = appConfiguration != null && appConfiguration.isEnableBiometricLogon();
        mIsLoggedIn = MobilebankApplication.isLoggedIn();
        mGeneralPreferenceCategory = (PreferenceCategory) findPreference(PREFERENCES_SETTINGS_CATEGORY_GENERAL);
        setFingerprintLoginPreference();
        setCustomerPreference();
        setAgreementPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same condition that creates the switch, since refreshFingerprintStatus works on it.
        if (mIsLoggedIn && mBankEnabledFingerprint) {
            refreshFingerprintStatus();
        }
    }

    protected void setFingerprintLoginPreference() {
        if (mIsLoggedIn && mBankEnabledFingerprint) {
            if (mGeneralPreferenceCategory != null) {
                // Created once; later calls from the host activity or the change listener reuse it
                // and only reattach the listener and refresh.
                if (mFingerprintLoginPreference == null) {
                    final SwitchPreference fingerprintLoginPreference = new SwitchPreference(getPreferenceScreen().getContext());
                    fingerprintLoginPreference.setOrder(PREFERENCES_SETTINGS_FINGERPRINT_ORDER);
                    fingerprintLoginPreference.setTitle(getString(R.string.settings_fingerprint_title));
                    fingerprintLoginPreference.setSummary(getString(R.string.settings_fingerprint_disabled_label));
                    fingerprintLoginPreference.setDefaultValue(false);
                    mGeneralPreferenceCategory.addPreference(fingerprintLoginPreference);
                    mFingerprintLoginPreference = fingerprintLoginPreference;
                }

                mFingerprintLoginPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(final Preference autoLoginPreference, final Object newValue) {
                        // Only a switch-on with OK status starts enrolment; e.g. newValue true
                        // with status NO_FINGERPRINTS, or any switch-off, takes the disable
                        // branch.
                        if (newValue.toString().equals("true")
                                && mFingerprintStatus == FingerprintKeystoreManager.Status.OK) {

                            mListener.onFingerprintLoginEnable();
                        } else {
                            FingerprintKeystoreManager.disableFingerprintLogin();
                            setFingerprintLoginPreference();
                        }
                        // Returning false stops the switch from storing the toggled value, so its
                        // checked state comes only from refreshFingerprintStatus.
                        return false;
                    }
                });

                refreshFingerprintStatus();
            }
        }
    }

    private void refreshFingerprintStatus() {
        mFingerprintStatus = FingerprintKeystoreManager.getFingerprintStatus();
        // Cleared first so a system-settings shortcut from an earlier bad status does not linger
        // once the status is OK.
        mFingerprintLoginPreference.setOnPreferenceClickListener(null);

        if (mFingerprintStatus != FingerprintKeystoreManager.Status.OK) {
            // A stored enablement is dropped when the device can no longer use it, and the switch
            // is shown off.
            if (FingerprintKeystoreManager.isFingerprintEnabled()) {
                FingerprintKeystoreManager.disableFingerprintLogin();
                mFingerprintLoginPreference.setChecked(false);
            }
            mFingerprintLoginPreference.setSummary(FingerprintKeystoreManager.getFingerprintStatusText(mFingerprintStatus));

            // A missing lock screen or missing fingerprints can be fixed by the user, so tapping
            // opens the system settings; LOGGED_IN_WITH_BIOMETRIC only forces the switch off.
            switch (mFingerprintStatus) {
                case NO_LOCKSCREEN:
                case NO_FINGERPRINTS:
                    mFingerprintLoginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                            return false;
                        }
                    });
                    break;
                case LOGGED_IN_WITH_BIOMETRIC:
                    mFingerprintLoginPreference.setChecked(false);
                    break;
                default:
                    break;
            }

        } else {
            // With OK status, both summary and checked state follow the stored enablement.
            mFingerprintLoginPreference.setSummary(
                    FingerprintKeystoreManager.isFingerprintEnabled() ? R.string.settings_fingerprint_enabled_label : R.string.settings_fingerprint_disabled_label);
            mFingerprintLoginPreference.setChecked(FingerprintKeystoreManager.isFingerprintEnabled());
        }
    }

    private void setCustomerPreference() {
        final AgreementConfiguration agreementConfiguration = (AgreementConfiguration) MobilebankConfiguration.getInstance().getAgreementConfiguration();
        // The customer row needs login, the configuration switch, an agreement configuration and a
        // non-empty customer number; an empty number counts as missing.
        if (mIsLoggedIn && MobilebankConfiguration.getInstance().showCustomerInformationInSettings()
                && agreementConfiguration != null && !TextUtils.isEmpty(agreementConfiguration.getCustomerNumber())
                && mGeneralPreferenceCategory != null) {

            final Preference customerNumberPreference = new Preference(getPreferenceScreen().getContext());
            customerNumberPreference.setOrder(PREFERENCES_SETTINGS_CUSTOMER_ORDER);
            customerNumberPreference.setTitle(getString(R.string.settings_customer_number_label));
            customerNumberPreference.setSummary(agreementConfiguration.getCustomerNumber());
            mGeneralPreferenceCategory.addPreference(customerNumberPreference);
        }
    }

    private void setAgreementPreference() {
        // The preferred agreement comes from the session; without it no agreement row is shown.
        final UserAndAgreement preferredAgreement = (UserAndAgreement) AbstractService.getSessionHandler().getAttribute(SessionKey.PREFERRED_AGREEMENT);
        if (mIsLoggedIn && MobilebankConfiguration.getInstance().showCustomerInformationInSettings()
                && preferredAgreement != null && mGeneralPreferenceCategory != null) {

            final Preference customerNumberPreference = new Preference(getPreferenceScreen().getContext());
            customerNumberPreference.setOrder(PREFERENCES_SETTINGS_AGREEMENT_ORDER);
            customerNumberPreference.setTitle(getString(R.string.settings_agreement_number_label));
            customerNumberPreference.setSummary(preferredAgreement.getEntityKey().getAgreementNumber());
            mGeneralPreferenceCategory.addPreference(customerNumberPreference);
        }
    }
}
