package dk.daldelia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.pushmessage.model.DeepLink;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Application base: builds the bank configuration at start, applies the language, keeps the
 * logged-in user's state (session values live on the session handler, so a new session starts
 * empty) and tracks whether any activity is in the foreground.
 */
public abstract class MobilebankApplication extends Application {

    private static final String TAG = MobilebankApplication.class.getSimpleName();

    /**
     * The settings screen's language list stores the index of the chosen language under this key.
     */
    private static final String PREFERENCES_SETTINGS_LANGUAGE = "language";

    /**
     * Told when the user asks for fresh data.
     */
    public interface UserRefresh {
        void refreshed();
    }

    public interface OnLanguageChangedListener {
        void onLanguageChanged(Language language);
    }

    private static MobilebankApplication mobilebankApplication;

    private Language languageLocale;
    private String challenge;
    private String currentCustomername;
    /**
     * Customer name and login method are plain fields rather than session values, so logout clears
     * them by hand. The challenge is not cleared there.
     */
    private LoginMethod currentLoginMethod;
    private int startedActivities = 0;

    /**
     * Must return the configuration of this bank. It runs in onCreate after the preferences are
     * ready.
     */
    protected abstract BankConfiguration createBankConfiguration();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because static helpers such as getDeviceId_2 and getWeekDays read this field
        // and would fail with a NullPointerException before it is set.
        mobilebankApplication = this;

        PreferenceUtils.initialize(this);
        final BankConfiguration configuration = createBankConfiguration();
        // This must come before applyLanguage, which writes the language into this same instance.
        MobilebankConfiguration.setInstance(configuration);
        applyLanguage(getStoredLanguage(configuration));

        // Started activities are counted only from here on.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    public static MobilebankApplication getMobilbankApplication() {
        return mobilebankApplication;
    }

    public static BankConfiguration getConfiguration() {
        return MobilebankConfiguration.getInstance();
    }

    public static AppConfigurationModel getAppConfiguration() {
        return AbstractService.getSessionHandler().getAppConfiguration();
    }

    public static boolean isLoggedIn() {
        return AbstractService.getSessionHandler().isLoggedIn();
    }

    public static <T extends Serializable> void setAttribute(final Enum<?> key, final T value) {
        AbstractService.getSessionHandler().setAttribute(key, value);
    }

    public static Serializable getSessionAttribute(final Enum<?> key) {
        return AbstractService.getSessionHandler().getAttribute(key);
    }

    public static void removeSessionAttribute(final Enum<?> key) {
        AbstractService.getSessionHandler().removeAttribute(key);
    }

    /**
     * Copies an array restored from a Bundle (there it comes back as Object[]) into an array of
     * the given type. Null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] getArray(final Object array, final Class<T> type) {
        if (array == null) {
            return null;
        }
        // Throws ClassCastException when given anything but an Object array, a primitive array
        // included.
        final Object[] objects = (Object[]) array;
        // For example, an Object[] holding two UserAndAgreement with type UserAndAgreement gives a
        // UserAndAgreement[2].
        final T[] result = (T[]) Array.newInstance(type, objects.length);
        // Throws ArrayStoreException if an element is not of the given type.
        System.arraycopy(objects, 0, result, 0, objects.length);
        return result;
    }

    /**
     * A UUID derived from the Android id, so it stays the same for the device.
     */
    public static String getDeviceId_2() {
        // A null ANDROID_ID becomes the text "null" here, so it still yields a UUID, the same one
        // on every such device. nameUUIDFromBytes always maps equal input to the same UUID.
        final String androidId = Settings.Secure.getString(mobilebankApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Weekday names in DateFormatSymbols order: index 0 is unused, 1 is Sunday and 7 is Saturday.
     */
    public static String[] getWeekDays() {
        final MobilebankApplication app = mobilebankApplication;
        // Keeping index 0 empty lets Calendar.DAY_OF_WEEK values index directly. For example,
        // getWeekDays()[Calendar.MONDAY], which is 2, gives Monday's label.
        return new String[]{"",
                app.getString(R.string.app_weekday_sunday_label),
                app.getString(R.string.app_weekday_monday_label),
                app.getString(R.string.app_weekday_tuesday_label),
                app.getString(R.string.app_weekday_wednesday_label),
                app.getString(R.string.app_weekday_thursday_label),
                app.getString(R.string.app_weekday_friday_label),
                app.getString(R.string.app_weekday_saturday_label)};
    }

    public static void registerOnUserRefreshListener(final UserRefresh listener) {
        GenericListener.registerListener(listener, UserRefresh.class);
    }

    public static void userRequestedRefresh() {
        GenericListener.notify(new GenericListener.Visitor<UserRefresh>() {
            @Override
            public void visit(UserRefresh listener) {
                listener.refreshed();
            }
        }, UserRefresh.class);
    }

    public static void registerOnLanguageChangedListener(final OnLanguageChangedListener listener) {
        GenericListener.registerListener(listener, OnLanguageChangedListener.class);
    }

    public Language getLanguageLocale() {
        return languageLocale;
    }

    /**
     * Switches the app to the language and tells the OnLanguageChangedListeners.
     */
    public void setLanguage(final Language language) {
        // The resources are switched before the listeners run, so strings they reload come out in
        // the new language.
        applyLanguage(language);
        GenericListener.notify(new GenericListener.Visitor<OnLanguageChangedListener>() {
            @Override
            public void visit(OnLanguageChangedListener listener) {
                listener.onLanguageChanged(language);
            }
        }, OnLanguageChangedListener.class);
    }

    /**
     * The language chosen in the settings, else the configuration's start language.
     */
    private Language getStoredLanguage(final BankConfiguration configuration) {
        final List<Language> languages = configuration.getAvailableLanguages();
        // The settings list stores the index as a string. For example, "1" with three languages
        // picks the second one, while "5" or a non-digit value falls back to the start language.
        final String index = PreferenceUtils.getMobilbankPreferences().getString(PREFERENCES_SETTINGS_LANGUAGE, null);
        if (!TextUtils.isEmpty(index) && TextUtils.isDigitsOnly(index) && Integer.parseInt(index) < languages.size()) {
            return languages.get(Integer.parseInt(index));
        }
        return configuration.getLocaleByLanguage(configuration.getStartLanguage());
    }

    @SuppressWarnings("deprecation")
    private void applyLanguage(final Language language) {
        languageLocale = language;
        MobilebankConfiguration.getInstance().setLanguage(language);
        final Resources resources = getResources();
        // The change is made on a copy, so the resources' current configuration object is not
        // edited in place before updateConfiguration applies it.
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(language.locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * True while no activity of the app is started. AbstractAsync holds results back until then
     * and waits on this object, which is notified when an activity starts.
     */
    public boolean isInBackground() {
        return startedActivities == 0;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(final String challenge) {
        this.challenge = challenge;
    }

    public String getCurrentUsername() {
        return (String) getSessionAttribute(SessionKey.CURRENT_USERNAME);
    }

    public void setCurrentUsername(final String username) {
        setAttribute(SessionKey.CURRENT_USERNAME, username);
    }

    public String getCurrentCustomername() {
        return currentCustomername;
    }

    public void setCurrentCustomername(final String customername) {
        this.currentCustomername = customername;
    }

    public LoginMethod getCurrentLoginMethod() {
        return currentLoginMethod;
    }

    public void setCurrentLoginMethod(final LoginMethod loginMethod) {
        this.currentLoginMethod = loginMethod;
    }

    /**
     * The session counts as logged in while agreements are stored.
     */
    public UserAndAgreement[] getAgreements() {
        return (UserAndAgreement[]) getSessionAttribute(SessionKey.AGREEMENTS);
    }

    public void setAgreements(final UserAndAgreement[] agreements) {
        setAttribute(SessionKey.AGREEMENTS, agreements);
    }

    /**
     * Keeps the agreement for the session and remembers its entity key; null forgets both.
     */
    public void setPreferredAgreement(final UserAndAgreement agreement, final String entityKey) {
        setAttribute(SessionKey.PREFERRED_AGREEMENT, agreement);
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (entityKey == null) {
                    editor.remove(PreferenceUtils.PreferenceKeys.agreementEntityKey.name());
                } else {
                    editor.putString(PreferenceUtils.PreferenceKeys.agreementEntityKey.name(), entityKey);
                }
            }
        });
    }

    public AgreementConfiguration getAgreementConfiguration() {
        return (AgreementConfiguration) getSessionAttribute(SessionKey.AGREEMENT_CONFIGURATION);
    }

    public void setAgreementConfiguration(final AgreementConfiguration agreementConfiguration) {
        setAttribute(SessionKey.AGREEMENT_CONFIGURATION, agreementConfiguration);
    }

    public void setOperationalStatusWidgetConfiguration(final WidgetServiceConfigurationModel configuration) {
        setAttribute(SessionKey.OPERATIONAL_STATUS_WIDGET_CONFIGURATION, configuration);
    }

    /**
     * Drops the session (the next request starts a new one) and tells the OnLogoutListeners,
     * which get the old session; the overview service ends it on the server.
     */
    public void logout() {
        // Captured before invalidation, so the listeners get the session that was active and not
        // the fresh one.
        final SessionHandler originalSession = AbstractService.getSessionHandler();
        AbstractService.invalidateSessionHandler();
        currentCustomername = null;
        currentLoginMethod = null;
        GenericListener.notify(new GenericListener.Visitor<OnLogoutListener>() {
            @Override
            public void visit(OnLogoutListener listener) {
                listener.loggedOut(originalSession);
            }
        }, OnLogoutListener.class);
    }

    /**
     * Logs out and starts the app again from its launcher activity, in a new process: the bank
     * configuration (app id, environment) is built once per process, so a new choice needs one.
     */
    public void logoutAndRestart() {
        logout();
        final Intent intent = getLauncherIntent();
        // CLEAR_TASK only takes effect together with NEW_TASK. NEW_TASK is also required when
        // starting from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Killing the process right after means statics such as the configuration and preferences
        // are rebuilt by onCreate in the new process.
        Process.killProcess(Process.myPid());
    }

    public Intent getLauncherIntent() {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    /**
     * Opens the screen of a deep link that LauncherActivity stored (a push message tapped while
     * logged out) and forgets it.
     */
    public void openDeepLinkIfAvailable() {
        final DeepLink deepLink = DeepLink.getObjectFromJsonString(
                PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.deepLink, null));
        // Without a link or a target activity, the stored value is left untouched.
        if (deepLink == null || deepLink.getDeepLinkActivity() == null) {
            return;
        }
        // The link is removed before the intent is built, so a link whose activity falls to the
        // default branch is still forgotten and not tried again.
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                editor.remove(PreferenceUtils.PreferenceKeys.deepLink.name());
            }
        });

        final CoreConfiguration configuration = CoreConfigurationProvider.getCoreConfiguration();
        final Intent intent;
        switch (deepLink.getDeepLinkActivity()) {
            case ACCOUNT_MOVEMENT:
                intent = configuration.getAccountMovementIntent(this, deepLink.getAccountId());
                break;
            case PSD2_SIGNING:
                intent = configuration.getPSD2SigningIntent(this, deepLink.getPaymentId(), deepLink.getRedirectUrl());
                break;
            case PSD2_USER_AUTHENTICATION:
                intent = configuration.getPSD2AuthenticationIntent(this, deepLink.getSsn(), deepLink.getRedirectUrl());
                break;
            default:
                return;
        }
        Log.d(TAG, "Opening deep link " + deepLink.getDeepLinkActivity());
        // Needed because the start comes from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Counts started activities; when the first one starts, the results AbstractAsync holds back
     * are released.
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            // notifyAll must hold the application's monitor, which is why this block is
            // synchronized. Every start wakes the waiters, not only the first.
            synchronized (MobilebankApplication.this) {
                startedActivities++;
                MobilebankApplication.this.notifyAll();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (MobilebankApplication.this) {
                // When one activity opens another, the new one starts before the old one stops, so
                // the count does not drop to zero in between.
                startedActivities--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
