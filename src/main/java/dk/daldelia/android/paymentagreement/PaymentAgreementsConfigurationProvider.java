package dk.daldelia.android.paymentagreement;

public class PaymentAgreementsConfigurationProvider {
    /**
     * Held statically for the whole process; set it before any screen reads it.
     */
    private static PaymentAgreementsConfiguration mPaymentAgreementsConfiguration;

    /**
     * May be set only once; a second call throws IllegalStateException.
     */
    public static void setPaymentAgreementsConfiguration(final PaymentAgreementsConfiguration configuration) {
        if (mPaymentAgreementsConfiguration != null) {
            throw new IllegalStateException("configuration already set");
        }
        // A null argument leaves it unset, so a later call can still set it.
        mPaymentAgreementsConfiguration = configuration;
    }

    /**
     * Returns null until setPaymentAgreementsConfiguration has been called.
     */
    public static PaymentAgreementsConfiguration getPaymentAgreementsConfiguration() {
        return mPaymentAgreementsConfiguration;
    }
}
