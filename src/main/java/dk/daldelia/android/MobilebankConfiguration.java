package dk.daldelia.android;

import dk.daldelia.android.configuration.BankConfiguration;

/**
 * Holds the app's one bank configuration. MobilebankApplication sets it at start, before anything
 * reads it.
 */
public class MobilebankConfiguration {

    public enum CountryCode {
        DK, NO, SE, FO
    }

    private static BankConfiguration instance;

    /**
     * Returns null until MobilebankApplication.onCreate has set it.
     */
    public static BankConfiguration getInstance() {
        return instance;
    }

    /**
     * Package-private, so only classes in this package, such as MobilebankApplication, can replace
     * the configuration.
     */
    static void setInstance(final BankConfiguration configuration) {
        instance = configuration;
    }
}
