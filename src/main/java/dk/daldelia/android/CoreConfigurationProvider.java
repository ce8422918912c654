/*
 * Holds one process-wide CoreConfiguration that can be set once; a second non-null set throws
 * IllegalStateException, and get returns null until it is set.
 */
package dk.daldelia.android;

public class CoreConfigurationProvider {

    private static CoreConfiguration mCoreConfiguration;

    public static void setCoreConfiguration(CoreConfiguration pCoreConfiguration) {
        if (mCoreConfiguration != null)
            throw new IllegalStateException("CoreConfiguration already set.");
        mCoreConfiguration = pCoreConfiguration;
    }

    public static CoreConfiguration getCoreConfiguration() {
        return mCoreConfiguration;
    }
}
