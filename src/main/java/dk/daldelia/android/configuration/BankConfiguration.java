package dk.daldelia.android.configuration;

import android.content.Context;
import android.content.Intent;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Resources the framework depends on implemented as an Interface
 */
public interface BankConfiguration {

    Intent getPaymentNoIntent(final Context context, String paymentNo);

    Intent getDefaultIntent(final Context context);

    Intent getDashBoardIntent(final Context context, final Intent preservedIntent);

    Intent getBisaIntent();

    Intent getSnapcashIntent(final Context context, final String s);

    /**
     * Chooses the next screen from the caller package, app id and origin of the launch request.
     */
    Intent getNextLauncherIntent(final Context context, String callerPackage, String appId, String origin);

    String getStartLanguage();

    int getOwnMessageMaxLength();

    /**
     * The returned int identifies the security model the bank uses.
     */
    int getSecurityModel();

    boolean showOnlyPortrait();

    boolean useAppIconInActionBar();

    Amount getMaxPaymentAmount();

    boolean showFeatureIntroduction();

	/**
	 * Get the configuration for the application.
	 */
    <T extends Serializable> T getServiceConfiguration();

    <T extends Serializable> T getOperationalStatusWidgetConfiguration();

    <T extends Serializable> T getPreferredAgreement();

    /**
     * @return the name
     */
    String getName();

    /**
     * Get the base url used by the API
     * *
     * @return baseURL
     */
    String getBaseURL();

    boolean isBusinessApp();

    /**
     * Get the version of the App
     *
     * @return versionName
     */
    String getVersionName();

    /**
     * @return the app name as String
     */
    String getApplicationName();

    /**
     * Get the different environments to list in the settings screen
     * @return String array with environment names
     */
    String[] getEnvironments();

    /**
     * Environment names listed alongside getEnvironments().
     */
    String [] getEikaEnvironments();

    /**
     * The API environment whose getServiceBaseUrl() is used for service calls.
     */
    ApiServiceEnvironment getSelectedApiService();

    /**
     * Format the entered telephone number, using the bank's guidelines
     * @param number the raw user-entered number
     * @param countryCode The country this number is from
     * @param format The number format to use
     * @return The formatted number, or if it was not valid, the value passed in
     */
    String formatTelephoneNumber(String number, String countryCode, PhoneNumberUtil.PhoneNumberFormat format);

    /**
     * @return true if the application supports displaying a notification overlay
     */
    boolean isDisplayOverlayEnabled();

    CurrencyType getCurrency();


    /**
     * Defines if our model for the payments should be @PaymentCard or no
     *
     * @return True or False
     */
    boolean formatTypePaymentCard();

    Collection<CurrencyType> getDefaultCurrencies();

    /**
     * The formatAmount overloads accept BigDecimal, long or Amount values. The variants with
     * minimum and maximum bound the number of digits shown.
     */
    String formatAmount(BigDecimal amount);

    String formatAmount(long amount);

    String formatAmount(long amount, String currencySymbol);

    String formatAmount(Amount amount, boolean hideCurrency);

    String formatAmount(BigDecimal amount, int minimum, int maximum);

    String formatAmountCurrency(CurrencyType currencyType);

    /**
     * Formats an amount without the øre part.
     */
    String formatAmountWithoutOre(Amount amount);

    String formatTime(long timestamp);

    String formatDate(Long timestamp);

    String formatTime(Date date);

    String formatDate(Date date);

    String formatDate(LocalDate date);

    String formatLongDate(Date date);

    String formatWeekday(Date date);

    String getDateSeparator();

    String getCountryCode();

    String getMsisdnCountryCode();

    CurrencyType getDefaultToCurrencyConverterCountryCode();


    String formatCreditCardNumber(String creditCardNumber);

    /**
     * Lengths of telephone numbers that need special handling beyond the normal validation.
     */
    Set<Integer> specialTelephoneNumberLengthRequirements();

    /**
     * Number of digits in a national social security number.
     */
    int getSSNLenght();

    boolean isTestMode();

    boolean useMobileFavorites();


    boolean shouldLoadSharedAgreementAccounts();


    /**
     * @return the special cookie name
     */
    String getDETACTCookieName();

    <T extends Serializable> T getAgreementConfiguration();

    /**
     * Signing state shared with AbstractSignActivity.
     */
    AbstractSignActivity.State getSignState();

    Language getLocaleByLanguage(String language);

    void setLanguage(Language targetLanguage);

    boolean showCustomerInformationInSettings();

    List<Language> getAvailableLanguages();

    SessionHandler createNewSessionHandler();

    /**
     * Chooses the formatter for account ids, for example Danish or Norwegian.
     */
    AccountIdFormatter getAccountIdFormatter();

    String[] getPossibleAppIds();
}
