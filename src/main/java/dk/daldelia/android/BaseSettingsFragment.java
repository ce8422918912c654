/*
 * A preference screen fragment that inflates a preference layout, fills in a language chooser, a
 * simple-menu switch and an app version entry, and on every resume rebuilds a notifications
 * category from the system notification channels. Language and simple-menu changes go to the
 * hosting activity through the Callback interface, which the host must implement because onAttach
 * casts it. Five quick taps on the version entry reveal a debug category with device, bank
 * configuration, server and messaging details, two of which can be copied to the clipboard. The
 * notification and debug categories are kept in fields, so a later rebuild clears and refills the
 * same category instead of adding a second one.
 */
package dk.daldelia.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.enableapp.EnableAppKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.BankConfiguration;
import dk.daldelia.android.pushmessage.service.PushService;

import java.util.Calendar;
import java.util.List;

public class BaseSettingsFragment extends PreferenceFragment implements ActivityProvider {

    /**
     * Implemented by the hosting activity; onLanguageChanged receives the Language picked from the
     * list, and onSimpleMenuStateChange is called after the new switch value has been stored.
     */
    public interface Callback {
        void onLanguageChanged(Language language);
        void onSimpleMenuStateChange();
    }

    /**
     * These keys must match the keys in the preferences XML, since findPreference looks the
     * entries up by them.
     */
    private static final String PREFERENCES_SETTINGS_LANGUAGE = "language";
    private static final String PREFERENCES_SETTINGS_APP_VERSION = "version";
    private static final String PREFERENCES_SETTINGS_SIMPLEMENU_SWITCH = "simple_menu";

    /**
     * Together these mean five taps in a row, the fifth landing no more than 1000 ms after the
     * first.
     */
    private static final int VERSION_TAP_THRESHOLD_SECONDS = 1;
    private static final int VERSION_TAP_COUNT = 5;

    private List<Language> mAvailableLanguages;
    private Language mCurrentLanguage;
    private ListPreference mLanguagePreference;
    private SwitchPreference mSimpleMenuPreference;
    private Preference mAppVersionPreference;
    private PreferenceCategory mNotificationsPreferenceCategory;
    private PreferenceCategory mDebugPreferenceCategory;

    private Callback mListener;

    public static BaseSettingsFragment newInstance() {
        return new BaseSettingsFragment();
    }

    /**
     * The cast throws ClassCastException if the host does not implement Callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (Callback) context;
    }

    /**
     * Older platforms call only this variant, so the listener is assigned here just below M, and
     * from M on the Context variant assigns it.
     */
    @SuppressWarnings("deprecation")  // for API < 23
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mListener = (Callback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findPreference lookups below, and the language
        // fields must be loaded before setLanguagePreference reads them.
        addPreferencesFromResource(R.xml.preferences);

        mAvailableLanguages = MobilebankConfiguration.getInstance().getAvailableLanguages();
        mCurrentLanguage = MobilebankApplication.getMobilbankApplication().getLanguageLocale();

        mLanguagePreference = (ListPreference) findPreference(PREFERENCES_SETTINGS_LANGUAGE);
        mSimpleMenuPreference = (SwitchPreference) findPreference(PREFERENCES_SETTINGS_SIMPLEMENU_SWITCH);

        mAppVersionPreference = findPreference(PREFERENCES_SETTINGS_APP_VERSION);

        setLanguagePreference();
        setSimpleMenuPreference();
        setVersionPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so changes the user made in the system channel settings show when
        // returning here.
        refreshNotificationsPreference();
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // The cast assumes the host is an AbstractTaskActivity.
        return (AbstractTaskActivity) getActivity();
    }

    /**
     * Entry values are the list positions as strings (the third language gets "2"), and the change
     * listener parses that string back into an index into mAvailableLanguages, so the list order
     * must stay the same between setup and change.
     */
    private void setLanguagePreference() {
        final int len = mAvailableLanguages.size();
        CharSequence[] entries = new CharSequence[len];
        CharSequence[] entryValues = new CharSequence[mAvailableLanguages.size()];

        for (int i = 0; i < len; i++) {
            // Capitalises only the first character, so "dansk" becomes "Dansk"; each display name
            // must be non-empty or substring throws.
            entries[i] = mAvailableLanguages.get(i).displayName.substring(0, 1).toUpperCase() + mAvailableLanguages.get(i).displayName.substring(1);
            entryValues[i] = Integer.toString(i);
        }

        mLanguagePreference.setEntries(entries);
        mLanguagePreference.setEntryValues(entryValues);
        // Selects the current language by its position, which depends on how Language compares in
        // indexOf.
        mLanguagePreference.setValueIndex(mAvailableLanguages.indexOf(mCurrentLanguage));

        mLanguagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (mListener != null) {
                    mListener.onLanguageChanged(mAvailableLanguages.get(Integer.parseInt((String) newValue)));
                }
                // Returning true lets the ListPreference persist the newly chosen index.
                return true;
            }
        });
    }

    private void setSimpleMenuPreference() {
        // The stored flag defaults to false when it has never been written.
        boolean simpleMenuEnabled = PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false);

        AccessibilityManager accessibilityManager = (AccessibilityManager) MobilebankApplication.getMobilbankApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityFeatureEnabled = accessibilityManager.isTouchExplorationEnabled();

        // The simple menu switch is disabled while touch exploration is on
        mSimpleMenuPreference.setEnabled(!isAccessibilityFeatureEnabled);
        mSimpleMenuPreference.setChecked(simpleMenuEnabled);
        mSimpleMenuPreference.setSummary(simpleMenuEnabled ? R.string.settings_simplemenu_enabled_label : R.string.settings_simplemenu_disabled_label);

        mSimpleMenuPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {

                // The switch delivers a Boolean, whose string form is "true" only when it is
                // turned on.
                final boolean simpleMenuEnabled = newValue.toString().equals("true");
                // Stored under the enum constant's name, the same key getBoolean reads above, so
                // the next setup shows this value.
                PreferenceUtils.editPreferences(p -> p.putBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled.name(), simpleMenuEnabled));
                mSimpleMenuPreference.setSummary(simpleMenuEnabled ? R.string.settings_simplemenu_enabled_label : R.string.settings_simplemenu_disabled_label);
                // The host is told only after the value is stored and the summary updated.
                mListener.onSimpleMenuStateChange();
                return true;
            }
        });
    }

    private void refreshNotificationsPreference() {
        // Notification channels only exist from OREO
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();

        // With no channels registered the category is never created, so nothing about
        // notifications appears.
        if (notificationChannels.isEmpty()) {
            return;
        }

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Remove all preferences so they are rebuilt with current importance values
        if (mNotificationsPreferenceCategory != null) {
            mNotificationsPreferenceCategory.removeAll();
        } else {
            // On the first call the category is created and appended at the end of the screen;
            // later calls reuse it.
            mNotificationsPreferenceCategory = new PreferenceCategory(preferenceScreen.getContext());
            mNotificationsPreferenceCategory.setTitle(R.string.settings_category_notifications_title);
            preferenceScreen.addPreference(mNotificationsPreferenceCategory);
        }

        for (final NotificationChannel channel : notificationChannels) {
            Preference channelPreference = new Preference(preferenceScreen.getContext());
            channelPreference.setTitle(channel.getName());
            // Only IMPORTANCE_NONE is shown as disabled; every other importance level counts as
            // enabled.
            channelPreference.setSummary(getString(channel.getImportance() == NotificationManager.IMPORTANCE_NONE ? R.string.settings_notifications_channel_disabled : R.string.settings_notifications_channel_enabled));
            channelPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system settings page for this single channel, identified by the
                    // app package and the channel id captured for this loop pass.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                    startActivity(intent);
                    return true;
                }
            });
            mNotificationsPreferenceCategory.addPreference(channelPreference);
        }
    }

    /**
     * The summary is the app title and current year from getNamePreference, a line break, then the
     * version name with a trailing space.
     */
    private void setVersionPreference() {
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            mAppVersionPreference.setSummary(getNamePreference() + "\n" + versionName + " ");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the summary is the title and year alone.
            mAppVersionPreference.setSummary(getNamePreference());
        }

        mAppVersionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click feeds the tap counter; the unlock itself happens inside
                // showExtendedInfo.
                showExtendedInfo();
                return false;
            }
        });
    }

    /**
     * Tap state for the unlock gesture; a start time of 0 means no tap has been counted yet.
     */
    private long mVersionTapStartTime;
    private int mVersionTapCount;

    /**
     * Taps at 0, 300, 600, 800 and 950 ms after the first give counts 1 to 5 and unlock on the
     * fifth; a tap 1200 ms after the first starts a new run at count 1. The start time moves only
     * when a run restarts, so all five taps must fall inside one second of the first.
     */
    private void showExtendedInfo() {
        long currentTime = System.currentTimeMillis();
        if (mVersionTapStartTime == 0
                ||
            currentTime - mVersionTapStartTime > 1000 * VERSION_TAP_THRESHOLD_SECONDS) {
            // First tap or timeout
            mVersionTapStartTime = currentTime;
            mVersionTapCount = 1;
        } else if (++mVersionTapCount == VERSION_TAP_COUNT) {
            // enableAllInfo reinstalls the version click listener through setVersionPreference, so
            // removing the listener has to come after it; from then on the version entry ignores
            // taps.
            enableAllInfo();
            mAppVersionPreference.setOnPreferenceClickListener(null);
        }
    }

    private void enableAllInfo() {
        // Refreshes the version summary before the debug entries are built.
        setVersionPreference();

        // The session configuration can be null, in which case every bank field below shows the
        // text "null".
        AppConfigurationModel appConfigurationModel = AbstractService.getSessionHandler().getAppConfiguration();

        BankConfiguration bankConfiguration = appConfigurationModel != null ? appConfigurationModel.getBankConfiguration() : null;
        // Every occurrence of "/restapi" is removed from the API root URL; the result is shown as
        // the host and used as the base of the build version page.
        String rootUrl = MobilebankConfiguration.getInstance().getSelectedApiService().rootUrl.replace("/restapi", "");

        // Debug information already enabled. Refresh content
        if (mDebugPreferenceCategory != null) {
            mDebugPreferenceCategory.removeAll();
        } else {
            // Created on the first unlock and appended after any categories already on the screen,
            // including the notifications category.
            mDebugPreferenceCategory = new PreferenceCategory(getPreferenceScreen().getContext());
            mDebugPreferenceCategory.setTitle("Debug information");
            getPreferenceScreen().addPreference(mDebugPreferenceCategory);
        }

        Preference deviceModelPreference = new Preference (mDebugPreferenceCategory.getContext());
        deviceModelPreference.setTitle("Model number");
        deviceModelPreference.setSummary(android.os.Build.MODEL);
        mDebugPreferenceCategory.addPreference(deviceModelPreference);

        Preference deviceVersionPreference = new Preference (mDebugPreferenceCategory.getContext());
        deviceVersionPreference.setTitle("Android version");
        deviceVersionPreference.setSummary(Build.VERSION.RELEASE);
        mDebugPreferenceCategory.addPreference(deviceVersionPreference);

        Preference ldbIdPreference = new Preference (mDebugPreferenceCategory.getContext());
        ldbIdPreference.setTitle("LdbId");
        // The short values are printed as plain decimal numbers.
        ldbIdPreference.setSummary(bankConfiguration == null ? "null" : Short.toString(bankConfiguration.getLdbId()));
        mDebugPreferenceCategory.addPreference(ldbIdPreference);

        Preference jurhregPreference = new Preference (mDebugPreferenceCategory.getContext());
        jurhregPreference.setTitle("Jurhreg");
        jurhregPreference.setSummary(bankConfiguration == null ? "null" : Short.toString(bankConfiguration.getJurhreg()));
        mDebugPreferenceCategory.addPreference(jurhregPreference);

        Preference bankIdPreference = new Preference (mDebugPreferenceCategory.getContext());
        bankIdPreference.setTitle("BankId");
        bankIdPreference.setSummary(bankConfiguration == null ? "null" : Integer.toString(bankConfiguration.getBankId()));
        mDebugPreferenceCategory.addPreference(bankIdPreference);

        Preference siteIdPreference = new Preference (mDebugPreferenceCategory.getContext());
        siteIdPreference.setTitle("SiteId");
        siteIdPreference.setSummary(appConfigurationModel != null ? appConfigurationModel.getSiteId() : "null");
        mDebugPreferenceCategory.addPreference(siteIdPreference);

        Preference appIdPreference = new Preference (mDebugPreferenceCategory.getContext());
        appIdPreference.setTitle("AppId");
        appIdPreference.setSummary(MobilebankConfiguration.getInstance().getName());
        mDebugPreferenceCategory.addPreference(appIdPreference);

        Preference serverInfoPreference = new Preference (mDebugPreferenceCategory.getContext());
        serverInfoPreference.setTitle("Host");
        serverInfoPreference.setSummary(rootUrl);
        mDebugPreferenceCategory.addPreference(serverInfoPreference);

        Preference buildVersionPreference = new Preference (mDebugPreferenceCategory.getContext());
        buildVersionPreference.setTitle("Build version");
        buildVersionPreference.setSummary("Press to see build version information");
        buildVersionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The page opened is the host base followed by "/buildversion/info", titled
                // "Server info".
                Intent launcherIntent = WebViewActivity.getLauncherIntent(
                        getActivity(),
                        WebViewActivity.WebViewConfiguration.getSynchronizedCookiesConfiguration(rootUrl + "/buildversion/info", "Server info"));
                startActivity(launcherIntent);
                return false;
            }
        });
        mDebugPreferenceCategory.addPreference(buildVersionPreference);

        // A stored status string takes priority; only when it is null or empty is the status
        // derived from whether the keystore manager reports the app as enabled.
        String registrationStatus = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.enableAppStatus, "");
        if (TextUtils.isEmpty(registrationStatus)) {
            if (EnableAppKeystoreManager.isAppEnabled()) {
                registrationStatus = "Enabled";
            } else {
                registrationStatus = "Not enabled";
            }
        }

        Preference registrationStatusPreference = new Preference (mDebugPreferenceCategory.getContext());
        registrationStatusPreference.setTitle("App enablement");
        registrationStatusPreference.setSummary(registrationStatus);
        mDebugPreferenceCategory.addPreference(registrationStatusPreference);

        Preference projectPreference = new Preference (mDebugPreferenceCategory.getContext());
        projectPreference.setTitle("Messaging project");
        projectPreference.setSummary(this.getResources ().getString (R.string.project_id));
        mDebugPreferenceCategory.addPreference(projectPreference);

        // Defaults to 0 when no count has been stored.
        int pushNotificationCount = PreferenceUtils.getInt(PreferenceUtils.PreferenceKeys.messageReceivedCount, 0);
        Preference pushNotificationCountPreference = new Preference (mDebugPreferenceCategory.getContext());
        pushNotificationCountPreference.setTitle("Messaging count");
        pushNotificationCountPreference.setSummary(Integer.toString(pushNotificationCount));
        mDebugPreferenceCategory.addPreference(pushNotificationCountPreference);

        // The sync state is read once when the section is built and goes into the entry title, so
        // it is refreshed only when the debug section is rebuilt.
        String syncStatus = PushService.syncRequired() ? "(out of sync)" : "(in sync)";

        Preference pushTokenPreference = new Preference (mDebugPreferenceCategory.getContext());
        pushTokenPreference.setTitle("Messaging token " + syncStatus);
        pushTokenPreference.setSummary(PushService.getMessageServiceToken());
        pushTokenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied token is fetched from getSynchronizedMessageServiceToken at click
                // time, not taken from the summary text shown above.
                ClipData clip = ClipData.newPlainText("Message token", PushService.getSynchronizedMessageServiceToken());
                clipboard.setPrimaryClip(clip);
                DefaultToast.showShortToast("Message token copied to clipboard");
                return false;
            }
        });
        mDebugPreferenceCategory.addPreference(pushTokenPreference);

        Preference deviceIdPreference = new Preference (mDebugPreferenceCategory.getContext());
        deviceIdPreference.setTitle("Device Id");
        deviceIdPreference.setSummary(MobilebankApplication.getDeviceId_2());
        deviceIdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The device id is read again at click time rather than taken from the summary.
                ClipData clip = ClipData.newPlainText("Device Id", MobilebankApplication.getDeviceId_2());
                clipboard.setPrimaryClip(clip);
                DefaultToast.showShortToast("Device Id copied to clipboard");
                return false;
            }
        });
        mDebugPreferenceCategory.addPreference(deviceIdPreference);

        DefaultToast.showShortToast("Debug information enabled");
    }

    /**
     * The year comes from the device calendar on every call, so the summary follows the device's
     * current date.
     */
    private String getNamePreference() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        return getResources().getString(R.string.mobilebank_app_title) + " " + year;
    }
}
