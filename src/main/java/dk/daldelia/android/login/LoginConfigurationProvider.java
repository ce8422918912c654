/*
 * Holds one process-wide LoginConfiguration in a static field that can be set once and read from
 * anywhere; getLoginConfiguration returns null until a setter call has stored a value.
 */
package dk.daldelia.android.login;

/**
 * Wrapper for the current login configuration
 */
public class LoginConfigurationProvider {

    private static LoginConfiguration mLoginConfiguration;

    public static void setLoginConfiguration(LoginConfiguration loginConfiguration) {
        // A second call throws even when given the same instance; passing null leaves the field
        // empty, so a later call can still set it.
        if (mLoginConfiguration != null) {
            throw new IllegalStateException("LoginConfiguration already set.");
        } else {
            mLoginConfiguration = loginConfiguration;
        }
    }

    public static LoginConfiguration getLoginConfiguration() {
        return mLoginConfiguration;
    }
}
