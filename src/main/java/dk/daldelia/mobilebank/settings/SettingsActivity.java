/*
 * Hosts the settings screen: a toolbar with a close button, the preference list from
 * SettingsFragment and, when requested, a fingerprint enrolment fragment that temporarily covers
 * the list in the same content frame. Enrolment opens when SettingsFragment calls
 * onFingerprintLoginEnable, when a pending enable flag is set while logged in, or when the launch
 * intent asks for SETTING_FINGERPRINT. It closes on back or on onFingerprintLoginEnableCompleted,
 * which also tells SettingsFragment to redraw its switch. The list lives in the platform fragment
 * manager and the enrolment fragment in the support one, so each show, hide or remove step must
 * address the matching manager.
 */
package dk.daldelia.mobilebank.settings;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.login.settings.SettingsFingerprintFragment;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.mobilebank.R;

public class SettingsActivity extends AbstractTaskActivity implements SettingsFragment.Callback, SettingsFingerprintFragment.Callback {

    /**
     * Value for getLauncherIntent(context, enableSetting) that opens straight into fingerprint
     * enrolment; enableSetting compares the intent extra against it.
     */
    private static final String SETTING_FINGERPRINT = "SETTING_FINGERPRINT";

    private static final String DATA_ENABLE_SETTING = SettingsActivity.class.getName() + ".DATA_ENABLE_SETTING";

    /**
     * Fragment tags let onCreate find fragments the framework restored after recreation instead of
     * adding duplicates.
     */
    private static final String TAG_SETTINGS_FRAGMENT = SettingsActivity.class.getName() + ".TAG_SETTINGS_FRAGMENT";

    private static final String TAG_SETTINGS_FINGERPRINT_FRAGMENT = SettingsActivity.class.getName() + ".TAG_SETTINGS_FINGERPRINT_FRAGMENT";

    private Toolbar mToolbar;

    private SettingsFragment mSettingsFragment;

    /**
     * Typed as a support Fragment because it is added through getSupportFragmentManager; null
     * while enrolment has not been opened.
     */
    private Fragment mSettingsFingerprintFragment;

    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * Returns a launcher intent that asks to enable the given setting directly
     */
    public static Intent getLauncherIntent(final Context context, final String enableSetting) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(DATA_ENABLE_SETTING, enableSetting);
        return intent;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.None;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar = (Toolbar) findViewById(R.id.settingsToolbar);
        mToolbar.setTitle(getTitleId());
        if (showActionbarUp()) {
            mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            mToolbar.setNavigationContentDescription(R.string.app_close_action);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
        }

        // Settings Fragment Initialization
        final FragmentManager fragmentManager = getFragmentManager();
        // On recreation the restored list fragment is reused, so only a first creation adds one to
        // the content frame.
        mSettingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(TAG_SETTINGS_FRAGMENT);
        if (mSettingsFragment == null) {
            mSettingsFragment = SettingsFragment.newInstance();
            getFragmentManager().beginTransaction().add(getContentFrame(), mSettingsFragment, TAG_SETTINGS_FRAGMENT).commit();
        }
        // Restores the reference to an enrolment fragment that survived recreation, so back and
        // completion can still remove it; null otherwise.
        mSettingsFingerprintFragment = getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS_FINGERPRINT_FRAGMENT);

        // The pending flag is cleared before opening enrolment so it triggers only once, and it
        // takes precedence over the intent extra.
        if (MobilebankApplication.isLoggedIn() && FingerprintKeystoreManager.isFlagEnableFingerprintLogin()) {
            FingerprintKeystoreManager.removeFlagEnableFingerprintLogin();
            onFingerprintLoginEnable();
        } else if (savedInstanceState == null && enableSetting(SETTING_FINGERPRINT)) {
            final FingerprintKeystoreManager.Status fingerprintStatus = FingerprintKeystoreManager.getFingerprintStatus();
            if (FingerprintKeystoreManager.Status.OK == fingerprintStatus) {
                // Enable Fingerprint
                onFingerprintLoginEnable();
            } else {
                // When the device status is not OK, enrolment is skipped and the status text
                // explains why.
                DefaultToast.showLongToast(FingerprintKeystoreManager.getFingerprintStatusText(fingerprintStatus));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes enrolment and returns to the list; only without it does the activity
        // finish.
        if (isEnableFingerprintFragmentShown()) {
            removeEnableFingerprintFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLanguageChanged(final Language currentLanguage) {
        onLanguageChangeRequested(currentLanguage);
    }

    /**
     * Hides rather than removes the list so it keeps its state and can be shown again by
     * removeEnableFingerprintFragment.
     */
    @Override
    public void onFingerprintLoginEnable() {
        // Hide settings fragment
        getFragmentManager().beginTransaction().hide(mSettingsFragment).commit();

        // Show fingerprint settings fragment
        mSettingsFingerprintFragment = SettingsFingerprintFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(getContentFrame(), mSettingsFingerprintFragment,
                TAG_SETTINGS_FINGERPRINT_FRAGMENT).commit();

        mToolbar.setSubtitle(R.string.settings_fingerprint_title);
    }

    @Override
    public void onSimpleMenuStateChange() {
        onRestartRequested();
    }

    @Override
    public void onFingerprintLoginEnableCompleted(final String message) {
        // The guard avoids a remove transaction when the enrolment fragment is already gone.
        if (isEnableFingerprintFragmentShown()) {
            removeEnableFingerprintFragment();
        }
        DefaultToast.showShortToast(message);
        // Redraws the switch so its checked state and summary reflect the newly enabled login.
        mSettingsFragment.setFingerprintLoginPreference();
    }

    private boolean isEnableFingerprintFragmentShown() {
        // A non-null reference can be stale, so membership in the support manager's fragment list
        // decides whether it is on screen.
        return mSettingsFingerprintFragment != null
                && getSupportFragmentManager().getFragments().contains(mSettingsFingerprintFragment);
    }

    /**
     * Undoes onFingerprintLoginEnable: removes enrolment, shows the hidden list and clears the
     * subtitle.
     */
    private void removeEnableFingerprintFragment()  {
        getSupportFragmentManager().beginTransaction().remove(mSettingsFingerprintFragment).commit();
        getFragmentManager().beginTransaction().show(mSettingsFragment).commit();
        mToolbar.setSubtitle("");
    }

    /**
     * True only when the intent extra equals setting; e.g. an extra of SETTING_FINGERPRINT gives
     * true, while no extras or no such key gives false.
     */
    private boolean enableSetting(final String setting) {
        String enableSetting = null;
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            enableSetting = this.getIntent().getExtras().getString(DATA_ENABLE_SETTING, null);
        }

        return enableSetting != null && setting.equals(enableSetting);
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration service) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    protected int getContentFrame() {
        return R.id.settingsContentFrame;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.settings_activity;
    }

    @Override
    protected int getTitleId() {
        return R.string.settings_title;
    }
}
