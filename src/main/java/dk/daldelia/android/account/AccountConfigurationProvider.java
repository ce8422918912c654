/*
 * A static holder. getInstance returns null until setAccountConfiguration runs, and a later call
 * replaces the value for every caller.
 */
package dk.daldelia.android.account;

/**
 * Holds the app's AccountConfiguration, set once at start.
 */
public class AccountConfigurationProvider {
    private static AccountConfiguration accountConfiguration;

    public static AccountConfiguration getInstance() {
        return accountConfiguration;
    }

    public static void setAccountConfiguration(AccountConfiguration configuration) {
        accountConfiguration = configuration;
    }
}
