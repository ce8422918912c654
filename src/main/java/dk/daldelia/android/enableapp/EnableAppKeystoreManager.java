/*
 * Decides whether the app is enabled for the current user by combining two records under one
 * alias: the alias's presence in a stored string set of enabled users, and a keystore entry of the
 * same name managed through KeystoreHandler. enableApp adds only the set entry and createKeyPair
 * only the key, so isAppEnabled returns true only after both have been done. disableApp removes
 * both. Instance methods use the alias captured at construction, while the static methods look it
 * up again on each call.
 */
package dk.daldelia.android.enableapp;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.SessionKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;

public class EnableAppKeystoreManager {

    private final KeystoreHandler mKeystoreHandler = new KeystoreHandler();
    /**
     * Captured once per instance, so a later change of the stored username is not seen by this
     * object's key methods.
     */
    private String mKeystoreAlias = getAlias();


    public static boolean isAppEnabled() {
        // The app is enabled when the current alias is contained in this device's Preferences enabled users
        // and the alias also exists in the KeyStore.
        String alias = getAlias();
        boolean inPreferences = isUserRegisteredInPreferences(alias);
        // A fresh KeystoreHandler loads the keystore on construction, so this check reads the
        // current keystore state.
        boolean inKeyStore = new KeystoreHandler().aliasExist(alias);
        return inPreferences && inKeyStore;
    }

    public static void disableApp() {
        // Remove the current alias from the enabled users and delete its KeyStore entry
        String username = getAlias();

        Set<String> oldUsers = getEnableAppUsers();
        Set<String> newUsers = new HashSet<>();
        // Copies every user except the current alias into a new set and stores that set; if the
        // alias was absent, the same users are written back.
        for (String oldU : oldUsers) {
            if (!oldU.equals(username)) {
                newUsers.add(oldU);
            }
        }
        PreferenceUtils.putStringSet(PreferenceUtils.PreferenceKeys.enableAppUsers.name(), newUsers);

        // The keystore entry is removed even when the alias was not in the stored set.
        new KeystoreHandler().deleteKeyStoreEntry(getAlias());
    }

    public EnableAppKeystoreManager() {

    }

    public String getPublicKeyAsString() {
        return mKeystoreHandler.getPublicKeyAsString(mKeystoreAlias);
    }

    public PublicKey getPublicKey() {
        return mKeystoreHandler.getPublicKey(mKeystoreAlias);
    }

    public PrivateKey getPrivateKey() {
        return mKeystoreHandler.getPrivateKey(mKeystoreAlias);
    }

    public void createKeyPair() {
        // With recreate set to true, any existing entry for the alias is deleted before a new pair
        // is generated; the success flag it returns is ignored here.
        mKeystoreHandler.createNewECKeyPair(mKeystoreAlias,true);
    }

    public void enableApp() {
        // Save user to Preferences e.g. add the user's alias to the list of device-specific enabled identifiers.
        String username = getAlias();
        Set<String> oldUsers = getEnableAppUsers();
        Set<String> newUsers = new HashSet<>();
        for (String oldU : oldUsers) {
            newUsers.add(oldU);
        }
        // The alias is added only once, so calling enableApp repeatedly leaves a single entry.
        if (!newUsers.contains(username)) {
            newUsers.add(username);
        }
        PreferenceUtils.putStringSet(PreferenceUtils.PreferenceKeys.enableAppUsers.name(), newUsers);
    }


    private static boolean isUserRegisteredInPreferences(String aUserId) {
        boolean userExists = false;
        Set<String> users = getEnableAppUsers();
        userExists = users.contains(aUserId);
        return userExists;
    }

    private static String getAlias() {
        // Reads the stored username, passing the session's CURRENT_USERNAME attribute as the
        // fallback value.
        String alias = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, (String) MobilebankApplication.getSessionAttribute(SessionKey.CURRENT_USERNAME));
        return alias;
    }

    private static Set<String> getEnableAppUsers() {
        return PreferenceUtils.getStringSet(PreferenceUtils.PreferenceKeys.enableAppUsers.name());
    }
}
