/*
 * Picks and holds the single bank configuration for the process, and initialize must run before
 * getInstance. initialize resolves an app id from a stored override preference if that is
 * non-empty, otherwise from the name string resource. It then matches the id against fixed id sets
 * to build the Danish, Faroese or bank-specific subclass, falling back to the Danish base. Later
 * calls to either method return that same object.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.text.TextUtils;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.mobilebank.R;

import java.util.HashSet;
import java.util.Set;

public class MobilebankAppConfiguration {

    private static final Set<String> faroeIslandBanks = new HashSet<>();
    private static final Set<String> laanOgSparBank = new HashSet<>();
    private static final Set<String> jutlanderBank = new HashSet<>();
    private static final Set<String> froes = new HashSet<>();
    private static final Set<String> danishScreenhots = new HashSet<>();
    private static final Set<String> fo_screenshot = new HashSet<>();

    static {
        faroeIslandBanks.add("6460");
        faroeIslandBanks.add("9181");
        faroeIslandBanks.add("9865");
        faroeIslandBanks.add("9870");
        faroeIslandBanks.add("9934");
        faroeIslandBanks.add("9935");

        laanOgSparBank.add("0400");

        jutlanderBank.add("9217");

        froes.add("9740");

        danishScreenhots.add("0000");
        danishScreenhots.add("screenshot_dk");

        fo_screenshot.add("screenshot_fo");
    }

    public enum CountryCode {
        DK, NO, SE, FO
    }

    private static AbstractAppConfiguration instance = null;

    /**
     * Only the first successful call builds the configuration; later calls return it unchanged
     * even if the override preference has since changed.
     */
    public static BankConfiguration initialize(Context context) {

        if (instance == null) {
            // First look for app id override
            String appId;
            if (!TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, ""))) {
                appId = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, "");
            } else {
                appId = context.getResources().getString(R.string.name);
            }

            try {
                // Checked in order; the first matching set wins. For example, 0400 gives
                // LaanOgSpar, 9181 gives the Faroese configuration, and an id in no set, such as
                // 1234, gives the Danish base.
                if (laanOgSparBank.contains(appId)) {
                    instance = new LaanOgSparConfiguration(context);
                } else if (jutlanderBank.contains(appId)) {
                    instance = new JutlanderConfiguration(context);
                } else if (froes.contains(appId)) {
                    instance = new FroesConfiguration(context);
                } else if (faroeIslandBanks.contains(appId)) {
                    instance = new FaroeIslandsBaseConfiguration(context);
                } else if (danishScreenhots.contains(appId)) {
                    instance = new DanishBaseConfiguration(context);
                } else if (faroeIslandBanks.contains(appId)) {
                    instance = new FaroeIslandsBaseConfiguration(context);
                } else if (fo_screenshot.contains(appId)) {
                    instance = new FaroeIslandsBaseConfiguration(context);
                } else {
                    instance = new DanishBaseConfiguration(context);
                }
            } catch (Exception e) {
                // If a constructor throws, instance stays null, so the failure surfaces as
                // IllegalStateException and a later call tries again.
                throw new IllegalStateException("Error initializing bank application", e);
            }

        }
        return instance;
    }

    public static AbstractAppConfiguration getInstance() {
        // Throws rather than returning null when initialize has not yet succeeded.
        if (instance == null) {
            throw new IllegalStateException("Configuration has not yet been initialized");
        }
        return instance;
    }

}
