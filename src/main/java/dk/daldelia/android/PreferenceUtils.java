package dk.daldelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Access to the app's one preferences file. Keys are stored under PreferenceKeys.name(). It is the
 * default preferences file, so the settings screen's own preferences live there too.
 */
public class PreferenceUtils {

    /**
     * Keys marked wipeable are removed when the user clears the app data; the others (server
     * environment and device level values) survive.
     */
    public enum PreferenceKeys {
        /**
         * Values are stored under name(), so renaming a constant loses what was stored under the
         * old name. Declaration order does not matter.
         */
        accountListOrder(true),
        agreementEntityKey(true),
        appIdOverwrite(false),
        bankId2(true),
        birthDay(true),
        currencyFavorites(true),
        customerName(true),
        deepLink(true),
        deviceInformation(false),
        eikaEngineEnvironment(false),
        eikaEngineFailover(false),
        enableAppStatus(true),
        enableAppUsers(true),
        environment(false),
        fingerprintCryptoIv(true),
        fingerprintEnable(true),
        fingerprintPayload(true),
        hideWebexUserInfo(true),
        lastLoginFailedCount(true),
        lastPsd2PaymentIdCompleted(true),
        loggedInAppVersion(true),
        loginMethod(true),
        messageReceivedCount(true),
        messageServiceFeatureIntroductionShown(true),
        messageServiceToken(false),
        mobileNumber(true),
        notificationDialogHash(true),
        simpleMenuEnabled(true),
        stableDeviceHardwareId(false),
        synchronizedMessageServiceToken(true),
        useCreditorReference(true),
        userEnabledSpendingOverview(true),
        userPromptedForEnableFingerprintLoginOnFirstLaunch(true),
        username(true),
        walletId(false),
        welcomePagesShown(false);

        public final boolean isWipeable;

        PreferenceKeys(final boolean isWipeable) {
            this.isWipeable = isWipeable;
        }
    }

    /**
     * Receives the editor; editPreferences applies the changes afterwards.
     */
    public interface PreferenceEditor {
        void edit(SharedPreferences.Editor editor);
    }

    private static SharedPreferences preferences;

    /**
     * Called by the application before anything reads a preference.
     */
    public static void initialize(final Context context) {
        // Only the application context is kept, so this static field holds no activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences getMobilbankPreferences() {
        return preferences;
    }

    /**
     * Like all getters here, this throws NullPointerException before initialize. It throws
     * ClassCastException if the key holds a value of another type.
     */
    public static String getString(final PreferenceKeys key, final String defaultValue) {
        return preferences.getString(key.name(), defaultValue);
    }

    public static boolean getBoolean(final PreferenceKeys key, final boolean defaultValue) {
        return preferences.getBoolean(key.name(), defaultValue);
    }

    public static int getInt(final PreferenceKeys key, final int defaultValue) {
        return preferences.getInt(key.name(), defaultValue);
    }

    /**
     * Returns a copy, never null, so callers may change it and store it again with putStringSet.
     */
    public static Set<String> getStringSet(final String keyName) {
        // The set SharedPreferences returns must not be changed, hence the copy. The empty default
        // means a missing key gives an empty set.
        return new HashSet<String>(preferences.getStringSet(keyName, new HashSet<String>()));
    }

    /**
     * Takes a raw key name rather than a PreferenceKeys constant, so such keys carry no wipeable
     * flag.
     */
    public static void putStringSet(final String keyName, final Set<String> values) {
        // A fresh set is handed to the editor, so the stored value is never the same instance that
        // callers keep changing.
        preferences.edit().putStringSet(keyName, new HashSet<String>(values)).apply();
    }

    public static void editPreferences(final PreferenceEditor preferenceEditor) {
        // All edits made through one editor are applied together. apply() updates memory at once
        // and writes to disk in the background.
        final SharedPreferences.Editor editor = preferences.edit();
        preferenceEditor.edit(editor);
        editor.apply();
    }
}
