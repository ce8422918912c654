/*
 * Central configuration object for the mobile bank app. One instance answers many feature
 * configuration interfaces by handing out formatters, launcher intents, per-screen State strategy
 * objects and dashboard widgets. The constructor reads resources to build a map of API
 * environments keyed by protocol and host, then picks the current one from stored preferences;
 * createNewSessionHandler repeats that pick before each new session. Amount and date formatting
 * rely on formatters that setLanguage installs, so setLanguage must run before them. Agreement
 * lookups read attributes from the current session handler, and the chosen preferred agreement is
 * cached there under PREFERRED_AGREEMENT.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.CoreConfiguration;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.account.AccountConfiguration;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.mobilebank.creditcard.CreditcardWidget;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.DefaultAmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.AbstractAccountMovementListFragment;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.accounttransaction.AccountTransactionConfiguration;
import dk.daldelia.android.accounttransaction.AccountTransactionListWidget;
import dk.daldelia.android.accounttransaction.CreateTransactionListWidget;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.SpendingOverviewWidget;
import dk.daldelia.android.configuration.ApiServiceEnvironment;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.currency.CurrencyWidget;
import dk.daldelia.android.dashboard.DashboardConfiguration;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.deposit.DepositConfiguration;
import dk.daldelia.android.deposit.DepositContentActivity;
import dk.daldelia.android.deposit.DepositContentDetailActivity;
import dk.daldelia.android.findus.FindusWidget;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.investment.InvestmentConfiguration;
import dk.daldelia.android.investment.favorites.FavoritesWidget;
import dk.daldelia.android.investment.widgets.MarketsWidget;
import dk.daldelia.android.investment.widgets.OrdersWidget;
import dk.daldelia.android.investment.widgets.SearchWidget;
import dk.daldelia.android.investment.widgets.TradeWidget;
import dk.daldelia.android.login.LoginConfiguration;
import dk.daldelia.android.login.launch.AbstractLaunchActivity;
import dk.daldelia.android.login.launch.SplashScreenActivity;
import dk.daldelia.android.login.launch.WelcomeLaunchActivity;
import dk.daldelia.android.login.login.AgreementsActivity;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginAutoFragment;
import dk.daldelia.android.login.login.LoginState;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.signup.SignupActivityWeb;
import dk.daldelia.android.messageservice.MessageServiceWidget;
import dk.daldelia.android.messagethread.MessageThreadWidget;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.PaymentConfiguration;
import dk.daldelia.android.payment.einvoice.SEEInvoiceWidget;
import dk.daldelia.android.payment.epayment.DefaultEPaymentEditDetailsActivity;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.epayment.QuickEpaymentActivity;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.payment.giro.GiroEditActivity;
import dk.daldelia.android.payment.giro.GiroFragment;
import dk.daldelia.android.payment.giro.GiroPage;
import dk.daldelia.android.payment.kid.PaymentEditActivity;
import dk.daldelia.android.payment.kid.PaymentFragment;
import dk.daldelia.android.payment.psd2.PSD2AuthenticationActivity;
import dk.daldelia.android.payment.psd2.PSD2PaymentActivity;
import dk.daldelia.android.paymentagreement.PaymentAgreementWidget;
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfiguration;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.avtalegiro.NewAvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.EinvoiceFormActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import dk.daldelia.android.sharedpayment.AbstractDateFragment;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.PaymentWidget;
import dk.daldelia.android.sharedpayment.SharedPaymentConfiguration;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.AbstractKidOutboxFragment;
import dk.daldelia.android.sharedpayment.outbox.OutboxActivity;
import dk.daldelia.android.sharedpayment.outbox.OutboxDetailsActivityDK;
import dk.daldelia.android.sharedpayment.outbox.OutboxListItem;
import dk.daldelia.android.sharedpayment.outbox.OutboxWidget;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.transfer.DKTransferFragment;
import dk.daldelia.android.transfer.Page;
import dk.daldelia.android.transfer.QuickTransferActivity;
import dk.daldelia.android.transfer.TransferActivityNoWizard;
import dk.daldelia.android.transfer.TransferConfiguration;
import dk.daldelia.android.transfer.TransferViewModel;
import dk.daldelia.android.transfer.TransferWizardActivityDK;
import dk.daldelia.android.videomeeting.VideoMeetingWidget;
import dk.daldelia.android.wallet.WalletConfiguration;
import dk.daldelia.android.wallet.CreditCardLbaWidget;
import dk.daldelia.android.wallet.WalletLbaWidget;
import dk.daldelia.android.wallet.WalletWidget;
import dk.daldelia.android.wallet.blockcard.BlockCardWidget;
import dk.daldelia.android.wallet.blockcard.BlockcardConfiguration;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;
import dk.daldelia.mobilebank.settings.SettingsActivity;
import dk.daldelia.mobilebank.widget.CustomWebWidget;
import dk.daldelia.mobilebank.widget.LaanOgSparWebWidget;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Abstract base: subclasses must supply getDateFormatter and the four widget factories used by
 * getWidget, and may override the many defaults below. The constructor is package-private, so only
 * classes in this package can extend it.
 */
public abstract class AbstractAppConfiguration implements
        AppConfiguration,
        CoreConfiguration,
        BlockcardConfiguration,
        PaymentConfiguration,
        TransferConfiguration,
        LoginConfiguration,
        DepositConfiguration,
        SharedPaymentConfiguration,
        AccountTransactionConfiguration,
        AccountConfiguration,
        PaymentAgreementsConfiguration,
        DashboardConfiguration,
        InvestmentConfiguration,
        WalletConfiguration
{

    /**
     * Static, so it is shared by every instance. It must already hold a modifiable list before the
     * constructor runs in a debuggable build, because the constructor appends XX_DK to it;
     * getLocaleByLanguage falls back to its first element.
     */
    protected static List<Language> availableLanguages;
    /**
     * The weekday and long-date formatters are static and are replaced by each setLanguage call;
     * the time formatter is created lazily in formatTime and is not rebuilt when the language
     * changes.
     */
    private static DateFormat weekdayFormatter;
    private static DateFormat dateLongFormatter;
    private static DateFormat timeFormatter;


    protected final Resources resources;
    private final Context applicationContext;
    private final String name;
    /**
     * Protected and non-final so subclasses can swap in their own preferences after the
     * constructor installs DefaultAmountPreferences.
     */
    protected AmountPreferences amountPreferences;

    /**
     * Fixed at construction from the FLAG_DEBUGGABLE bit of the application info; it decides
     * whether the extra test language is added.
     */
    private final boolean testMode;

    /**
     * Tag shared by the phone-number parse warning and the unknown-widget error log.
     */
    private static final String TAG = AbstractAppConfiguration.class.getName() + "ErrorParsingNumber";

    /**
     * The three number formatters stay null until setLanguage assigns them, so any formatAmount
     * call with a non-null amount before that throws a NullPointerException.
     */
    private NumberFormat currencyFormatter;
    private DecimalFormat bigDecimalFormatter;

    private NumberFormat currencyWithoutDecimalsFormatter;

    /**
     * One shared instance returned by getAccountMovementState; it routes giro and transfer
     * requests from the account movement screen to the giro and non-wizard transfer activities.
     */
    private final AccountMovementActivity.DKState accountMovementDKState = new AccountMovementActivity.DKState() {
        @Override
        public Intent getGiroLauncherIntent(final Context context) {
            return GiroActivity.getLauncherIntent(context);
        }

        @Override
        public Intent getGiroLauncherIntent(final Context context, final String fromAccount) {
            return GiroActivity.getLauncherIntent(context, fromAccount);
        }

        @Override
        public Intent getTransferLauncherIntent(final Context context, final AccountImpl accountImpl) {
            return TransferActivityNoWizard.getLauncherIntent(context, accountImpl);
        }
    };

    /**
     * One shared instance returned by getOutboxDetailState; it picks the detail fragment and the
     * edit intents for an outbox payment.
     */
    private final OutboxDetailsActivityDK.State outboxDetailsActivityStateDK =
            new OutboxDetailsActivityDK.State() {
                @Override
                public Fragment getOutboxDetailedFragment(final OutboxListItem outbox) {
                    // An ACCOUNT creditor resource means an account transfer and gets the transfer
                    // fragment built from the whole list item; every other resource type is shown
                    // as a giro using only the outbox payment.
                    if (outbox.getOutboxPayment().getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.ACCOUNT)) {
                        return DKTransferFragment.newInstance(outbox);
                    } else {
                        return GiroFragment.newInstance(outbox.getOutboxPayment());
                    }
                }

                @Override
                public Intent getGiroEditActivityIntent(final Context context, final PaymentCard giroCard, final Enum<?> enumPage) {
                    // Any enum that is not a GiroPage, including null since instanceof is false
                    // for null, falls back to SENDER_ACCOUNT, so editing starts at the first page.
                    final GiroPage giroPage = enumPage instanceof GiroPage ? (GiroPage) enumPage : GiroPage.SENDER_ACCOUNT;
                    return GiroEditActivity.newInstance(context, giroCard, giroPage, EditMode.Edit);
                }

                @Override
                public Intent getTransferEditActivityIntent(final Context context, final PaymentTransfer paymentTransfer, final Enum<?> enumPage) {
                    // Same fallback as for giro: a non-Page enum opens at SENDER_ACCOUNT, and the
                    // payment is converted into a TransferViewModel before the wizard is launched.
                    final Page transferPage = enumPage instanceof Page ? (Page) enumPage : Page.SENDER_ACCOUNT;
                    return TransferWizardActivityDK.getLauncherIntent(context, TransferViewModel.getTransferViewModel(paymentTransfer), transferPage);

                }
            };
    private static final String COOKIE_NAME_M_ID = "mId";
    /**
     * Reassigned by setCurrentApi both at construction and each time createNewSessionHandler runs,
     * so getBaseURL reflects the most recent pick.
     */
    private ApiServiceEnvironment currentEnvironment;
    @Override
    public ApiServiceEnvironment getSelectedApiService()
    {
        return this.currentEnvironment;
    }

    /**
     * Keys are protocol plus "://" plus host, in the order of the resource array; getEnvironments
     * exposes these keys and setCurrentApi looks up the stored preference among them.
     */
    final LinkedHashMap<String, ApiServiceEnvironment> apiEnvironments;
    final  String[] possibleAppIds;
    AbstractAppConfiguration(Context context) throws Exception
    {
        // Bitwise test of the debuggable flag: any non-zero result after masking means the build
        // is debuggable.
        testMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (isTestMode()) {
            availableLanguages.add(Language.XX_DK);
        }

        this.resources = context.getResources();
        applicationContext = context;

        // Trimmed once and passed into every ApiServiceEnvironment as its name.
        name = resources.getString(R.string.name).trim();
        String[] environments = null;
        // Screenshot mode replaces the whole configured list with a single local endpoint, so only
        // that environment can be selected.
        if(resources.getBoolean(R.bool.screenshotMode))
        {
            environments = new String[] {"http://localhost:9997/restapi"};
        }
        else {
            environments = resources.getStringArray(R.array.environmentRootUrl);

        }

        String urlPattern = resources.getString(R.string.sdcMobileBankUrlPattern);
        this.apiEnvironments = new LinkedHashMap<String, ApiServiceEnvironment>(); //Retain insertion order
        for (String env : environments)
        {
            URL url = new URL(env);
            String shortName = url.getHost();
            ApiServiceEnvironment environment = new ApiServiceEnvironment(urlPattern, env, this.name);
            this.apiEnvironments.put(url.getProtocol() + "://" + shortName,environment);
        }

        // Taken as-is from resources and returned unchanged by getPossibleAppIds.
        this.possibleAppIds = resources.getStringArray(R.array.possibleAppIds)!=null?resources.getStringArray(R.array.possibleAppIds):null;


        // Must follow the loop above, because setCurrentApi looks up and falls back within
        // apiEnvironments.
        setCurrentApi();


        amountPreferences = new DefaultAmountPreferences();


    }

    private void setCurrentApi()
    {
        // The stored value must be one of the protocol-and-host keys to match; otherwise the
        // lookup yields null and the fallback below applies.
        String lastUrl = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.environment,"test.service.example");
        this.currentEnvironment = this.apiEnvironments.get(lastUrl);
        if (this.currentEnvironment == null) {
            // Falls back to the first environment in insertion order; with no environments at all
            // get(0) throws IndexOutOfBoundsException.
            this.currentEnvironment = new ArrayList<ApiServiceEnvironment>(this.apiEnvironments.values()).get(0);
        }

        // A non-empty override renames the selected ApiServiceEnvironment object itself, which is
        // the same object held in the map, so the new name stays on that entry for later lookups.
        String appIdOverwrite = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite,"");
        if(!TextUtils.isEmpty(appIdOverwrite))
        {
            this.currentEnvironment.setName(appIdOverwrite);
        }
    }


    /**
     * Amount carries an unscaled value plus a scale: value 12345 with scale 2 becomes 123.45. The
     * result passes through a double before formatting, so digits beyond double precision are lost
     * for very large values. A null amount gives an empty string.
     */
    private String formatAmount(final Amount amount, final NumberFormat formatter) {
        if (amount == null) {
            return "";
        }

        final BigDecimal bigDecimal = new BigDecimal(amount.getValue());
        final BigDecimal scaledBigDecimal = bigDecimal.scaleByPowerOfTen(-amount.getScale());
        final double formatDouble = scaledBigDecimal.doubleValue();
        final String formattedAmount = formatter.format(formatDouble);
        // Exactly one trailing character whose code sorts above '9' (a letter or such a symbol) is
        // dropped; space, comma, period and minus sort below '9' and are kept.
        final char last = formattedAmount.charAt(formattedAmount.length() - 1);

        if (last > '9') {
			/*
			 * Special case no fraction digits are needed, as 
			 * these are presented as a special symbol
			 */
            return formattedAmount.substring(0, formattedAmount.length() - 1);
        }

        return formattedAmount;
    }

    /**
     * Appends a space and the currency code only when formatAmountCurrency returns text, which it
     * does only for a currency other than the app's own.
     */
    private String formatAmount(final Amount amount, final CurrencyType currency, final NumberFormat formatter) {
        final String currencyString = formatAmountCurrency(currency);
        if (!TextUtils.isEmpty(currencyString)) {
            return formatAmount(amount, formatter) + " " + currencyString;
        }
        return formatAmount(amount, formatter);
    }

    @Override
    public String formatAmount(final Amount amount, final boolean includeCurrency) {
        if (amount == null) {
            return "";
        }

        // Without includeCurrency, or when the amount has no currency, only the number is
        // returned.
        if (includeCurrency && amount.getCurrency() != null) {
            return formatAmount(amount, amount.getCurrency(), currencyFormatter);
        } else {
            return formatAmount(amount, currencyFormatter);
        }
    }

    @Override
    public String formatAmountWithoutOre(final Amount amount) {
        // Uses the formatter without fraction digits and never adds a currency code.
        return formatAmount(amount, currencyWithoutDecimalsFormatter);
    }

    @Override
    @Deprecated
    public String formatAmount(final long amount) {
        return formatAmount(new Amount(amount), false);
    }

    @Override
    @Deprecated
    public String formatAmount(final long amount, final String currency) {
        // CurrencyType.lookUp resolves the code; if it yields null, the Amount has no currency and
        // only the number is printed.
        return formatAmount(new Amount(amount, CurrencyType.lookUp(currency)), true);
    }

    @Override
    public String formatAmount(final BigDecimal amount) {
        // Forces exactly two fraction digits, for example 3 is printed with two zero decimals.
        return formatAmount(amount, 2, 2);
    }

    /**
     * Formats monetary values not received directly from the server, e.g. when displaying a sum of monetary value
     *
     * @return formatted value
     */
    @Override
    public synchronized String formatAmount(final BigDecimal bigDecimal, final int minDigits, final int maxDigits) {
        if (bigDecimalFormatter.getMinimumFractionDigits() != minDigits) {
            bigDecimalFormatter.setMinimumFractionDigits(minDigits);
        }

        if (bigDecimalFormatter.getMaximumFractionDigits() != maxDigits) {
            bigDecimalFormatter.setMaximumFractionDigits(maxDigits);
        }

        final double amount = bigDecimal.doubleValue();

        final String formattedAmount = bigDecimalFormatter.format(amount).trim();
        final char last = formattedAmount.charAt(formattedAmount.length() - 1);

        if (last > '9') {
			/*
			 * Special case no fraction digits are needed, as
			 * these are presented as a special symbol
			 */
            return formattedAmount.substring(0, formattedAmount.length() - 1);
        }

        return formattedAmount;
    }

    @Override
    public String formatAmountCurrency(final CurrencyType currency) {
        // Null gives an empty string; the currency's enum name is returned only when it differs
        // from getCurrency(), so the app's own currency is never written out.
        if (currency == null) {
            return "";
        }

        if (getCurrency() != currency) {
            return currency.name();
        }

        return "";
    }

    @Override
    public String formatCreditCardNumber(final String creditcardNumber) {
        if (creditcardNumber == null) {
            return null;
        }

        if (creditcardNumber.length() != 16) {
            return creditcardNumber;
        }

        return creditcardNumber.substring(0, 4) + " " + creditcardNumber.substring(4, 8) + " "
                + creditcardNumber.substring(8, 12) + " " + creditcardNumber.substring(12);
    }

    @Override
    public String formatWeekday(final Date dateTime) {
        // Weekday names come from the symbols set in setLanguage; only the first character is
        // upper-cased, which requires a non-empty name.
        final String formattedWeekday = weekdayFormatter.format(dateTime);
        return formattedWeekday.substring(0, 1).toUpperCase() + formattedWeekday.substring(1);
    }

    @Override
    public String formatLongDate(final Date dateLong) {
        // Null gives an empty string; otherwise the locale's LONG date style chosen in setLanguage
        // is used.
        if (dateLong == null) {
            return "";
        }

        return dateLongFormatter.format(dateLong);
    }


    @Override
    public String formatDate(final Long date) {
        // Treats the Long as epoch milliseconds and delegates to the Date overload; null gives an
        // empty string.
        if (date == null) {
            return "";
        }

        return formatDate(new Date(date));
    }

    @Override
    public String formatDate(final Date date) {
        if (date == null) {
            return "";
        }

        // All date overloads end at the subclass's getDateFormatter.
        return getDateFormatter().format(date);
    }

    @Override
    public String formatDate(final LocalDate date) {
        if (date == null) {
            return "";
        }
        // The Joda LocalDate is turned into a Date by toDate, then formatted with the same
        // subclass formatter.
        return getDateFormatter().format(date.toDate());
    }

    @Override
    public String formatTime(final long dateTime) {
        return formatTime(new Date(dateTime));
    }

    @Override
    public String formatTime(final Date dateTime) {
        // Created once from the device's 12- or 24-hour setting through the application context
        // and then kept in the static field for all instances.
        if (timeFormatter == null) {
            timeFormatter = android.text.format.DateFormat.getTimeFormat(applicationContext);
        }
        return timeFormatter.format(dateTime);
    }

    @Override
    public String getApplicationName() {
        return applicationContext.getString(R.string.mobilebank_app_title);
    }

    @Override
    public String getVersionName() {
        // Reads versionName from the package manager; if the own package cannot be found, the
        // literal "Unknown" is returned.
        final PackageManager packageManager = applicationContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    @Override
    public String[] getEnvironments()
    {
        // Keys come back in insertion order, matching the resource array.
        return this.apiEnvironments.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getPossibleAppIds()
    {
        return this.possibleAppIds;
    }

    @Override
    public String[] getEikaEnvironments() {
        return new String[0];
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBaseURL() {
        // Reflects whatever setCurrentApi last picked, so it can change after a new session
        // handler is created.
        return this.currentEnvironment.rootUrl;
    }

    @Override
    public boolean isBusinessApp() {
        return false;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public String getDateSeparator() {
        return "-";
    }

    @Override
    public DepositContentDetailActivity.State getDepositContentDetailState() {
        return new DepositContentDetailActivity.DefaultState();
    }

    @Override
    public DepositContentActivity.State getDepositContentActivityState() {
        return new DepositContentActivity.DefaultState();
    }

    @Override
    public List<Language> getAvailableLanguages() {
        // Returns the shared static list itself, so changes by a caller affect every instance.
        return availableLanguages;
    }

    @Override
    public AmountPreferences getAmountPreferences() {
        return amountPreferences;
    }

    @Override
    public AbstractSignActivity.State getSignState() {
        return new AbstractSignActivity.DKState();
    }

    @Override
    public GiroActivity.State getGiroState() {
        return new GiroActivity.DKState();
    }

    @Override
    public EinvoiceMasterFormActivity.State getEinvoiceMasterFormState() {
        return null;
    }

    @Override
    public NewAvtaleGiroFormActivity.State getNewAvtaleGiroFormState() {
        return null;
    }

    @Override
    public AbstractDateFragment.State getWizardDateState() {
        return new AbstractDateFragment.DefaultState();
    }

    @Override
    public String getDefaultPaymentAccountId() {
        // Comes from the session's agreement configuration, or from its NULL_CONFIGURATION when
        // the session holds none.
        return getAgreementConfiguration().getDefaultPaymentAccountId();
    }

    @Override
    public SessionHandler createNewSessionHandler() {
        // Re-reads the stored environment and any app-id override first, so a choice saved since
        // construction takes effect for this new session.
        setCurrentApi();
        final SessionHandler sessionHandler = new SessionHandler(currentEnvironment.getServiceBaseUrl());

        return sessionHandler;
    }

    @Override
    public Collection<CurrencyType> getDefaultCurrencies() {
        return Collections.emptyList();
    }

    @Override
    public void setLanguage(final Language language) {
        // Replaces the number formatters for amounts; the date formatters below are static and
        // therefore switch for every instance.
        currencyFormatter = language.getCurrencyFormatter();
        bigDecimalFormatter = language.getBigDecimalFormatter();
        currencyWithoutDecimalsFormatter = language.getCurrencyWithoutDecimalsFormatter();
        DateFormatSymbols symbols = new DateFormatSymbols(language.locale);
        // DateFormatSymbols expects the weekday array indexed by Calendar day constants, Sunday at
        // 1 through Saturday at 7 with index 0 unused, so getWeekDays must use that layout.
        symbols.setWeekdays(MobilebankApplication.getWeekDays());
        weekdayFormatter = new SimpleDateFormat("EEEE", symbols);
        dateLongFormatter = DateFormat.getDateInstance(DateFormat.LONG, language.locale);
    }

    @Override

    public Language getLocaleByLanguage(final String replacementLanguage) {
        // Matches only the ISO language code of each locale and returns the first hit; with no hit
        // the first entry is returned, and an empty list throws.
        for (final Language language : availableLanguages) {
            if (language.locale.getLanguage().equals(replacementLanguage)) {
                return language;
            }
        }
        return availableLanguages.get(0);
    }

    @Override
    public String getPreferredAgreementEntityKey() {
        // Each step returns null when its value is absent, so callers get either the key string or
        // null.
        final UserAndAgreement userAndAgreement = getPreferredAgreement();
        if (userAndAgreement == null) {
            return null;
        }

        final AgreementEntityKey agreementEntityKey = userAndAgreement.getEntityKey();

        if (agreementEntityKey == null) {
            return null;
        }

        return agreementEntityKey.getKey();
    }

    @Override
    public AccountMovementActivity.State getAccountMovementState() {
        return accountMovementDKState;
    }

    @Override
    public OutboxActivity.State getOutboxState() {
        return new OutboxActivity.DKState();
    }

    @Override
    public EPaymentActivity.State getEPaymentState() {
        return new EPaymentActivity.DKState();
    }

    @Override
    public AccountService.State getAccountServiceState() {
        return new AccountService.GenericState();
    }

    @Override
    public String formatTelephoneNumber(final String countryCode, final String phoneNumber, final PhoneNumberUtil.PhoneNumberFormat format) {
        try {
            final String number;
            if (TextUtils.isEmpty(countryCode)) {
                phoneNumber.replaceAll("^00*", "+");
                number = phoneNumber.replaceAll("[-()'\\s]", "");
            } else {
                number = "+" + countryCode + phoneNumber.replaceAll("[-()'\\s]", "");
            }

            // The cheaper length-based possibility check runs first and returns early before
            // parsing.
            if (!PhoneNumberUtil.getInstance().isPossibleNumber(number, MobilebankConfiguration.getInstance().getCountryCode())) {
                return "";
            }

            final Phonenumber.PhoneNumber phoneNumberUtil = PhoneNumberUtil.getInstance()
                    .parse(number, MobilebankConfiguration.getInstance().getCountryCode());

            if (PhoneNumberUtil.getInstance().isValidNumber(phoneNumberUtil)) {
                return PhoneNumberUtil.getInstance().format(phoneNumberUtil, format)
                        .toString();
            }
        } catch (Exception e) {
            // Parse errors are only logged as warnings, and the method falls through to return an
            // empty string.
            Log.w(TAG, "Error parsing number", e);
        }
        return "";
    }

    @Override
    public Set<Integer> specialTelephoneNumberLengthRequirements() {
        // Builds a new set on each call holding only the length 4.
        final Set<Integer> specialCases = new HashSet<Integer>();
        specialCases.add(4);
        return specialCases;
    }

    @Override
    public LoginActivity.State getLoginState() {
        return LoginState.DEFAULT;
    }

    @Override
    public LoginActivity.LoginSuccessState getLoginSuccessState() {
        return new LoginActivity.DefaultLoginSuccessState();
    }

    @Override
    public AbstractLaunchActivity.State getFirstLaunchState() {
        return new WelcomeLaunchActivity.DefaultState();
    }

    @Override
    public AgreementsActivity.State getSignupAgreementState() {
        return new AgreementsActivity.StateDefault();
    }

    @Override
    public LoginAutoFragment.State getAutoLoginAgreementState() {
        return new LoginAutoFragment.DefaultAutoLoginAgreementState();
    }

    @Override
    public Intent getSignupIntent(final Context context) {
        return SignupActivityWeb.getLauncherIntent(MobilebankApplication.getMobilbankApplication());
    }

    @Override
    public SplashScreenActivity.State getSplashScreenState() {
        return new SplashScreenActivity.DefaultState();
    }

    @Override
    public Intent getDashBoardIntent(final Context context, final Intent defaultIntent) {
        // Wraps the given default intent in a LoginActivity launcher intent.
        return LoginActivity.getLaucherIntent(context, defaultIntent);
    }

    @Override
    public Intent getLoginForResultIntent(final Context context) {
        // Uses an intent with the login-for-result action as the follow-up given to LoginActivity.
        return LoginActivity.getLaucherIntent(context, new Intent(LoginActivity.ACTION_LOGIN_FOR_RESULT));
    }

    @Override
    public Intent getQuickEpaymentIntent(final Context context, final Account account, final EFakturaModel invoice) {
        return QuickEpaymentActivity.getLauncherIntent(context, account, invoice);
    }

    @Override
    public Intent getQuickTransferIntent(final Context context, final Account account, final Account receiver) {
        return QuickTransferActivity.getLauncherIntent(context, account, receiver);
    }

    @Override
    public OutboxDetailsActivityDK.State getOutboxDetailState() {
        return outboxDetailsActivityStateDK;
    }

    @Override
    public AbstractKidOutboxFragment getKidOutboxFragment(final OutboxPaymentListItem kidPayment) {
        return PaymentFragment.newInstance(kidPayment);
    }

    @Override
    public Intent getPaymentEditActivity(final Context context, final OutboxDetailsPaymentCard payment, final Enum<?> enumPage) {
        // Any enum that is not a PaymentEditActivity.Page, including null, falls back to
        // SENDER_ACCOUNT.
        final PaymentEditActivity.Page paymentPage = enumPage instanceof PaymentEditActivity.Page
                ? (PaymentEditActivity.Page) enumPage : PaymentEditActivity.Page.SENDER_ACCOUNT;
        return PaymentEditActivity.getLauncherIntent(context, payment, paymentPage);
    }

    @Override
    public boolean showFeatureIntroduction() {
        // True until the stored flag has been set to true; a missing flag counts as not yet shown.
        return !PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.messageServiceFeatureIntroductionShown, false);
    }

    @Override
    public UserAndAgreement getPreferredAgreement() {
        final MobilebankApplication mobilebankApplication = MobilebankApplication.getMobilbankApplication();
        final SessionHandler sessionHandler = AbstractService.getSessionHandler();

        if (!MobilebankApplication.isLoggedIn()) {
            return UserAndAgreement.NULL_AGREEMENT;
        }

        if (AbstractService.getSessionHandler().getAttribute(SessionKey.PREFERRED_AGREEMENT) != null) {
            return (UserAndAgreement) sessionHandler.getAttribute(SessionKey.PREFERRED_AGREEMENT);
        }

        final UserAndAgreement[] userAndAgreements = (UserAndAgreement[]) sessionHandler.getAttribute(SessionKey.AGREEMENTS);

        final String preferredAgreementEntityKey;
        if (PreferenceUtils.getMobilbankPreferences().getString(PreferenceUtils.PreferenceKeys.username.name(), null) != null)

        {
            preferredAgreementEntityKey = PreferenceUtils.getMobilbankPreferences().getString(PreferenceUtils.PreferenceKeys.agreementEntityKey.name(), null);
        } else {
            // No remembered user, so no stored agreement applies

            preferredAgreementEntityKey = null;
        }

        if (preferredAgreementEntityKey != null && userAndAgreements != null) {
            for (final UserAndAgreement userAndAgreement : userAndAgreements) {
                if (preferredAgreementEntityKey.equals(userAndAgreement.getEntityKey().getKey()))

                {
                    // A match is handed to the application and returned at once, so this path
                    // skips the session write at the end.
                    mobilebankApplication.setPreferredAgreement(userAndAgreement, preferredAgreementEntityKey);
                    return userAndAgreement;
                }
            }
        }

        final UserAndAgreement userAndAgreement;
        if (userAndAgreements != null && userAndAgreements.length == 1) {

            userAndAgreement = userAndAgreements[0];
        } else {
            userAndAgreement = null;
        }

        // The result is cached in the session even when null; because the check above treats null
        // as absent, a null result is worked out again on the next call.
        sessionHandler.setAttribute(SessionKey.PREFERRED_AGREEMENT, userAndAgreement);

        return userAndAgreement;
    }

    @Override
    public WidgetServiceConfigurationModel getOperationalStatusWidgetConfiguration() {
        // Returns NULL_CONFIGURATION instead of null when the session has no value, so callers
        // need not null-check.
        final WidgetServiceConfigurationModel connectorSetting = (WidgetServiceConfigurationModel) AbstractService.getSessionHandler()
                .getAttribute(SessionKey.OPERATIONAL_STATUS_WIDGET_CONFIGURATION);
        if (connectorSetting == null) {
            return WidgetServiceConfigurationModel.NULL_CONFIGURATION;
        }

        return connectorSetting;
    }

    @Override
    public AgreementConfiguration getAgreementConfiguration() {
        // Same fallback pattern: a missing session attribute yields
        // AgreementConfiguration.NULL_CONFIGURATION, never null.
        final AgreementConfiguration agreementConfiguration = (AgreementConfiguration) AbstractService.getSessionHandler()
                .getAttribute(SessionKey.AGREEMENT_CONFIGURATION);
        if (agreementConfiguration == null) {
            return AgreementConfiguration.NULL_CONFIGURATION;
        }

        return agreementConfiguration;
    }

    @Override
    public ServiceConfiguration getServiceConfiguration() {
        return getAgreementConfiguration().getServiceConfiguration();
    }

    @Override
    public Amount getMaxPaymentAmount() {
        final AgreementConfiguration agreementConfiguration = getAgreementConfiguration();
        return agreementConfiguration.getPaymentProfile().getMaxPaymentAmount();
    }

    @Override
    public boolean isSharedAgreementsAccount() {
        final MobilebankApplication mobilebankApplication = MobilebankApplication.getMobilbankApplication();
        final UserAndAgreement[] userAndAgreements = mobilebankApplication.getAgreements();
        return userAndAgreements != null && userAndAgreements.length > 1 && getAgreementConfiguration() != null
                && getServiceConfiguration().isSharedAgreementAccounts() && this.shouldLoadSharedAgreementAccounts();
    }

    @Override
    public boolean showOnlyPortrait() {
        return true;
    }

    @Override
    public boolean useAppIconInActionBar() {
        return true;
    }

    @Override
    public boolean isSpendingOverviewServiceConfigurationEnabled() {
        return getServiceConfiguration().isSpendingOverview();
    }

    @Override
    public boolean isSpendingOverviewEnabled() {
        // Requires both the server-side service flag and the user's own opt-in held by the session
        // handler.
        return isSpendingOverviewServiceConfigurationEnabled() && AbstractService.getSessionHandler().hasUserEnabledSpendingOverview();
    }

    @Override
    public Intent getSettingsIntent(final Context context, final String destination) {
        return SettingsActivity.getLauncherIntent(context, destination);
    }

    @Override
    public boolean isOpenSettingsEnabled() {
        // Both checks need an active login; when logged out the fingerprint flags are not
        // consulted.
        return MobilebankApplication.isLoggedIn() && FingerprintKeystoreManager.isFlagEnableFingerprintLogin();
    }

    @Override
    public boolean isPromptEnableFingerprintLogin() {
        return MobilebankApplication.isLoggedIn() && FingerprintKeystoreManager.promptEnableFingerprint();
    }

    @Override
    public void setFlagUserPromptedForFingerprintLoginOnFirstLaunch() {
        FingerprintKeystoreManager.setFlagUserPromptedForEnableFingerprintLoginOnFirstLaunch();
    }

    public String getAgreementUserName() {
        final MobilebankApplication mobilebankApplication = MobilebankApplication.getMobilbankApplication();
        final UserAndAgreement[] userAndAgreements = mobilebankApplication.getAgreements();
        // Takes the user name from the first agreement, so it needs a non-null, non-empty
        // agreement array; otherwise it throws.
        return userAndAgreements[0].getUserName();
    }

    @Override
    public boolean showCustomerInformationInSettings() {
        return false;
    }

    @Override
    public boolean enableCurrencyFragment() {
        return false;
    }

    public boolean enableSnapCashRequestMoney() {
        return true;
    }

    @Override
    public DefaultEPaymentEditDetailsActivity.State getPaymentEditDetailState() {
        return new DefaultEPaymentEditDetailsActivity.DKState();
    }

    @Override
    public AbstractAccountMovementListFragment.State getAbstractAccountMovementListFragmentState() {
        return new AbstractAccountMovementListFragment.DefaultState();
    }

    @Override
    public RegularTransferFormActivity.State getRegularTransferFormState() {
        return new RegularTransferFormActivity.DKState();
    }

    @Override
    public BetalingsserviceFormActivity.State getBetalingsserviceFormState() {
        return new BetalingsserviceFormActivity.DKState();
    }

    @Override
    public AvtaleGiroFormActivity.State getAvtaleGiroFormState() {
        return new AvtaleGiroFormActivity.NOState();
    }

    @Override
    public EinvoiceFormActivity.State getEinvoiceFormState() {
        return new EinvoiceFormActivity.NOState();
    }

    @Override
    public PaymentAgreementWidget.State getPaymentAgreementState() {
        return new PaymentAgreementWidget.DKState();
    }

    public String getFirstNameOfPreferredAgreement() {
        UserAndAgreement preferredAgreement = getPreferredAgreement();
        // Returns null if the preferred agreement resolves to null, which happens with several
        // agreements and no stored match.
        if (preferredAgreement == null) {
            return null;
        }
        return preferredAgreement.getFirstName();
    }

    @Override
    public Intent getNextLauncherIntent(final Context context, final String user, final String customer, final String lastLoggedInAgreementEntityKey) {
        // Builds the default intent for this context and hands it to LoginActivity together with
        // the remembered user, customer and last agreement key.
        return LoginActivity.getLaucherIntent(context, getDefaultIntent(context), user, customer, lastLoggedInAgreementEntityKey);
    }

    @Override
    public boolean shouldLoadSharedAgreementAccounts() {
        // False at this level, which keeps isSharedAgreementsAccount false unless a subclass
        // returns true.
        return false;
    }

    @Override
    public Intent getPSD2SigningIntent(final Context context, final String accessToken, final String scaErrorMessage) {
        return PSD2PaymentActivity.getLauncherIntent(context, accessToken, scaErrorMessage);
    }

    @Override
    public Intent getPSD2AuthenticationIntent(final Context context, final String accessToken, final String scaErrorMessage) {
        return PSD2AuthenticationActivity.getLauncherIntent(context, accessToken, scaErrorMessage);
    }

    @Override
    public String getStartLanguage() {
        // Uses the device's default locale language, not a language chosen inside the app.
        return Locale.getDefault().getLanguage();
    }

    /**
     * The four widget factories below let each subclass decide the concrete widget for the types
     * that getWidget delegates to it.
     */
    abstract AbstractWidget getCustodyWidget(DomainWidget domainWidget);

    abstract AbstractWidget getSnapCashWidget(DomainWidget domainWidget);

    abstract AbstractWidget getTotalkreditWidget(DomainWidget domainWidget);

    abstract AbstractWidget getEpaymentWidget(DomainWidget domainWidget);

    @Override
    public AbstractWidget getWidget(DomainWidget domainWidget) {
        final AbstractWidget retVal;
        switch (domainWidget.getWidgetType()) {
            case FINDUS:
                retVal = new FindusWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case MESSAGE_THREAD:
                retVal = new MessageThreadWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case BLOCK_CARD:
                retVal = new BlockCardWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case ACCOUNT_LIST:
                retVal = new AccountListWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case CREDITCARD:
                retVal = new CreditcardWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case PAYMENT_AGREEMENTS:
                // From here, cases that return at once bypass the "Widget type not found" log
                // below.
                return new PaymentAgreementWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case SNAPCASH:
                return getSnapCashWidget(domainWidget);
            case OUTBOX:
                return new OutboxWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case ORDERS:
                return new OrdersWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case MARKETS:
                return new MarketsWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case SECURITY_SEARCH:
                return new SearchWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case SECURITY_TRADE:
                return new TradeWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case SECURITY_FAV_LIST:
                return new FavoritesWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case NEW_TRANSACTION_LIST:
                return new CreateTransactionListWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case EPAYMENT:
                return getEpaymentWidget(domainWidget);
            case CURRENCY:
                return new CurrencyWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case EINVOICE:
                return new SEEInvoiceWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case PAYMENT:
                retVal = new PaymentWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case VIDEO_MEETING:
                return new VideoMeetingWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case ACCOUNT_TRANSACTION:
                return new AccountTransactionListWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case SPENDING_OVERVIEW:
                retVal = new SpendingOverviewWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case CUSTODIES:
                // The custody path goes through retVal, so a null from the subclass factory is
                // logged.
                retVal = getCustodyWidget(domainWidget);
                break;
            case TOTALKREDIT:
                return getTotalkreditWidget(domainWidget);
            case MESSAGE_SERVICE:
                return new MessageServiceWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
            case CUSTOM_WEBVIEW_LAANOGSPAR:
                retVal = new LaanOgSparWebWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case CUSTOM_WEBVIEW:
                retVal = new CustomWebWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case WALLET:
                retVal = new WalletWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case WALLET_LBA:
                retVal = new WalletLbaWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            case CREDIT_CARD_LBA:
                retVal = new CreditCardLbaWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
                break;
            default:
                // Any widget type without a case yields null and an error log naming the type.
                retVal = null;
                break;
        }

        if (retVal == null) {
            Log.e(TAG, "Widget type not found: " + domainWidget.getWidgetType());
        }

        return retVal;
    }

    @Override
    public String getUserAndAgreementIdentifier() {
        // Reads only the value already cached in the session by getPreferredAgreement and never
        // resolves it, so it is null until that has run and picked an agreement with a key.
        final UserAndAgreement userAndAgreement = (UserAndAgreement) AbstractService.getSessionHandler().getAttribute(SessionKey.PREFERRED_AGREEMENT);
        return (userAndAgreement == null || userAndAgreement.getEntityKey() == null) ? null : userAndAgreement.getEntityKey().getKey();
    }

    @Override
    public Intent getSelectAgreementIntent(final Context context, final boolean isForMenuChangeAgreement) {
        return AgreementsActivity.getLauncherIntent(context, isForMenuChangeAgreement);
    }

    @Override
    public boolean useMobileFavorites() {
        return true;
    }

    @Override
    public boolean isDisplayOverlayEnabled() {
        return true;
    }

    /**
     * Used by every formatDate overload; each subclass picks the pattern.
     */
    protected abstract DateFormat getDateFormatter();

    @Override
    public int getSecurityModel() {
        return 0;
    }

    @Override
    public AccountListWidget.State getAccountListWidgetState() {
        return new AccountListWidget.DefaultState();
    }

    @Override
    public SpendingOverviewService.State getSpendingOverviewServiceState() {
        return new SpendingOverviewService.GenericState();
    }

    @Override
    public Intent getAccountMovementIntent(final Context context, final AccountImpl account, final int currentMonth) {
        return AccountMovementActivity.getLauncherIntent(context, account.getId(), currentMonth, false);
    }

    @Override
    public Intent getAccountMovementIntent(final Context context, final String accountId) {
        // Passes -1 as the month argument, where the other overload passes the caller's
        // currentMonth.
        return AccountMovementActivity.getLauncherIntent(context, accountId, -1, false);
    }

    @Override
    public String getDETACTCookieName() {
        // Returns the constant cookie name defined at the top of the class.
        return COOKIE_NAME_M_ID;
    }

    @Override
    public boolean formatTypePaymentCard() {
        return false;
    }

    @Override
    public Intent getBisaIntent() {
        return null;
    }
}
