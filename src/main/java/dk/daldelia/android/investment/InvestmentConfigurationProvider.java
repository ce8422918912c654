/*
 * Holds one process-wide InvestmentConfiguration that can be set only while the stored value is
 * null. Any later set call throws IllegalStateException, and getInvestmentConfiguration returns
 * null until a value has been set.
 */
package dk.daldelia.android.investment;

public class InvestmentConfigurationProvider {
    private static InvestmentConfiguration mInvestmentConfiguration;

    public static void setInvestmentConfiguration(final InvestmentConfiguration investmentConfiguration) {
        if(mInvestmentConfiguration != null) {
            throw new IllegalStateException("configuration already set");
        }
        mInvestmentConfiguration = investmentConfiguration;
    }

    public static InvestmentConfiguration getInvestmentConfiguration() {
        return mInvestmentConfiguration;
    }
}
