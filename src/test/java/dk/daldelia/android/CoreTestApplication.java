/*
 * Supplies the application object for Robolectric tests of the core code: createBankConfiguration
 * returns a TestBankConfiguration built from three app resources. The configuration keeps that
 * ApiServiceEnvironment only to create session handlers. Every other answer is fixed, mostly null,
 * zero or false, with Danish, DKK and a few non-null names where a value is returned. No answer
 * depends on its arguments, so two calls with different inputs get the same result.
 */
package dk.daldelia.android;

import java.util.Collections;

import dk.daldelia.android.configuration.ApiServiceEnvironment;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.enumeration.CurrencyType;

/**
 * The application for the core's tests while the bank's own configuration (dk.daldelia.mobilebank) is not in the
 * build: a configuration that points the session at the app's own environment settings, speaks Danish and DKK, and
 * answers every other call with nothing.
 */
public class CoreTestApplication extends MobilebankApplication {

    @Override
    protected BankConfiguration createBankConfiguration() {
        // Takes the URL pattern string, the first entry of environmentRootUrl and the app name; an
        // empty environmentRootUrl array makes the index throw ArrayIndexOutOfBoundsException.
        return new TestBankConfiguration(new ApiServiceEnvironment(getString(R.string.sdcMobileBankUrlPattern),
                getResources().getStringArray(R.array.environmentRootUrl)[0], getString(R.string.name)));
    }

    private static class TestBankConfiguration implements BankConfiguration {

        /**
         * Read only by createNewSessionHandler; getSelectedApiService and getEnvironments still
         * return null.
         */
        private final ApiServiceEnvironment environment;

        TestBankConfiguration(final ApiServiceEnvironment environment) {
            this.environment = environment;
        }

    /**
     * Every intent factory returns null, so a test that reaches code launching one of these
     * screens gets no intent from this configuration.
     */
    @Override public android.content.Intent getPaymentNoIntent(android.content.Context a0, String a1) { return null; }
    @Override public android.content.Intent getDefaultIntent(android.content.Context a0) { return null; }
    @Override public android.content.Intent getDashBoardIntent(android.content.Context a0, android.content.Intent a1) { return null; }
    @Override public android.content.Intent getBisaIntent() { return null; }
    @Override public android.content.Intent getSnapcashIntent(android.content.Context a0, String a1) { return null; }
    @Override public android.content.Intent getNextLauncherIntent(android.content.Context a0, String a1, String a2, String a3) { return null; }
    /**
     * The start language is null, while getLocaleByLanguage below maps every input to Danish.
     */
    @Override public String getStartLanguage() { return null; }
    @Override public int getOwnMessageMaxLength() { return 0; }
    @Override public int getSecurityModel() { return 0; }
    @Override public boolean showOnlyPortrait() { return false; }
    @Override public boolean useAppIconInActionBar() { return false; }
    @Override public dk.daldelia.android.model.Amount getMaxPaymentAmount() { return null; }
    @Override public boolean showFeatureIntroduction() { return false; }
    /**
     * A null return fits whatever type argument the caller infers, so these generic lookups
     * compile for every caller and yield null for all of them.
     */
    @Override public <T extends java.io.Serializable> T getServiceConfiguration() { return null; }
    @Override public <T extends java.io.Serializable> T getOperationalStatusWidgetConfiguration() { return null; }
    @Override public <T extends java.io.Serializable> T getPreferredAgreement() { return null; }
    @Override public String getName() { return null; }
    @Override public String getBaseURL() { return null; }
    @Override public boolean isBusinessApp() { return false; }
    /**
     * The version and application names are among the few non-null strings, along with the cookie
     * name below.
     */
    @Override public String getVersionName() { return "test"; }
    @Override public String getApplicationName() { return "Mobilbank"; }
    @Override public String[] getEnvironments() { return null; }
    @Override public String[] getEikaEnvironments() { return null; }
    @Override public dk.daldelia.android.configuration.ApiServiceEnvironment getSelectedApiService() { return null; }
    @Override public String formatTelephoneNumber(String a0, String a1, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat a2) { return null; }
    @Override public boolean isDisplayOverlayEnabled() { return false; }
    /**
     * DKK is the only currency given; getDefaultCurrencies below returns null rather than a list
     * holding it.
     */
    @Override public dk.daldelia.android.model.enumeration.CurrencyType getCurrency() { return CurrencyType.DKK; }
    @Override public boolean formatTypePaymentCard() { return false; }
    @Override public java.util.Collection<dk.daldelia.android.model.enumeration.CurrencyType> getDefaultCurrencies() { return null; }
    /**
     * Each amount, date and time formatter ignores its input and returns null, so tests cannot
     * check formatted amounts or dates through this configuration.
     */
    @Override public String formatAmount(java.math.BigDecimal a0) { return null; }
    @Override public String formatAmount(long a0) { return null; }
    @Override public String formatAmount(long a0, String a1) { return null; }
    @Override public String formatAmount(dk.daldelia.android.model.Amount a0, boolean a1) { return null; }
    @Override public String formatAmount(java.math.BigDecimal a0, int a1, int a2) { return null; }
    @Override public String formatAmountCurrency(dk.daldelia.android.model.enumeration.CurrencyType a0) { return null; }
    @Override public String formatAmountWithoutOre(dk.daldelia.android.model.Amount a0) { return null; }
    @Override public String formatTime(long a0) { return null; }
    @Override public String formatDate(Long a0) { return null; }
    @Override public String formatTime(java.util.Date a0) { return null; }
    @Override public String formatDate(java.util.Date a0) { return null; }
    @Override public String formatDate(org.joda.time.LocalDate a0) { return null; }
    @Override public String formatLongDate(java.util.Date a0) { return null; }
    @Override public String formatWeekday(java.util.Date a0) { return null; }
    @Override public String getDateSeparator() { return null; }
    @Override public String getCountryCode() { return null; }
    @Override public String getMsisdnCountryCode() { return null; }
    @Override public dk.daldelia.android.model.enumeration.CurrencyType getDefaultToCurrencyConverterCountryCode() { return null; }
    @Override public String formatCreditCardNumber(String a0) { return null; }
    @Override public java.util.Set<Integer> specialTelephoneNumberLengthRequirements() { return null; }
    @Override public int getSSNLenght() { return 0; }
    @Override public boolean isTestMode() { return false; }
    @Override public boolean useMobileFavorites() { return false; }
    @Override public boolean shouldLoadSharedAgreementAccounts() { return false; }
    @Override public String getDETACTCookieName() { return "test"; }
    @Override public <T extends java.io.Serializable> T getAgreementConfiguration() { return null; }
    @Override public dk.daldelia.android.AbstractSignActivity.State getSignState() { return null; }
    /**
     * Danish for any argument, null included.
     */
    @Override public dk.daldelia.android.configuration.Language getLocaleByLanguage(String a0) { return Language.DA_DK; }
    /**
     * Does nothing, so the language stays Danish whatever a test sets.
     */
    @Override public void setLanguage(dk.daldelia.android.configuration.Language a0) { }
    @Override public boolean showCustomerInformationInSettings() { return false; }
    /**
     * A one-element list from Collections.singletonList, which is immutable: adding to it throws
     * UnsupportedOperationException.
     */
    @Override public java.util.List<dk.daldelia.android.configuration.Language> getAvailableLanguages() { return Collections.singletonList(Language.DA_DK); }
    /**
     * Creates a new SessionHandler on each call, aimed at the environment's service base URL, so
     * sessions do not depend on getBaseURL, which returns null here.
     */
    @Override public dk.daldelia.android.integration.SessionHandler createNewSessionHandler() { return new SessionHandler(environment.getServiceBaseUrl()); }
    @Override public dk.daldelia.android.configuration.AccountIdFormatter getAccountIdFormatter() { return null; }
    @Override public String[] getPossibleAppIds() { return null; }
    }
}
