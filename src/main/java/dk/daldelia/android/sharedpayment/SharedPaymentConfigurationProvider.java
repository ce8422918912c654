/*
 * Holds one process-wide SharedPaymentConfiguration in a static field. After a non-null value is
 * stored, any further set throws IllegalStateException, and the getter returns null until a value
 * is set.
 */
package dk.daldelia.android.sharedpayment;

public class SharedPaymentConfigurationProvider {

    private static SharedPaymentConfiguration mSharedPaymentConfiguration;

    public static void setSharedPaymentConfiguration(SharedPaymentConfiguration sharedPaymentConfiguration) {
        if (mSharedPaymentConfiguration != null) {
            throw new IllegalStateException("configuration already set");
        }
        mSharedPaymentConfiguration = sharedPaymentConfiguration;
    }

    public static SharedPaymentConfiguration getSharedPaymentConfiguration() {
        return mSharedPaymentConfiguration;
    }
}
