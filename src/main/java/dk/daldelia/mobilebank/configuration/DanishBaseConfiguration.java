/*
 * Supplies the Danish settings for the app: DKK as currency, English and Danish as languages,
 * Danish account id formatting, and the Danish variants of login, transfer, e-payment and
 * card-blocking state. MobilebankAppConfiguration builds one instance at startup. Subclasses
 * override single members, such as the dashboard state or card-blocking state, and inherit the
 * rest. Most getters return fixed values or fresh state objects. The formatter and dashboard state
 * are built once per instance in the constructor and reused. getDefaultIntent reads and may write
 * the simple-menu preference.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityManager;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.configuration.DanishAccountIdFormatter;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.dashboard.AccessibilityActivity;
import dk.daldelia.android.dashboard.DashboardActivity;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.dashboard.service.DashboardDomainStateDK;
import dk.daldelia.android.investment.widgets.CustodyWidget;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginState;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.payment.epayment.DKEpaymentWidget;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.totalkredit.TotalkreditWidget;
import dk.daldelia.android.transfer.TransferActivity;
import dk.daldelia.android.transfer.TransferActivityNoWizard;
import dk.daldelia.android.wallet.blockcard.BlockCardState;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.mobilebank.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DanishBaseConfiguration extends AbstractAppConfiguration {

    static {
        // Assigns the static language list inherited from the superclass, so it is shared with the
        // other subclasses and whichever class initializer runs last decides its contents; here
        // English comes before Danish.
        availableLanguages = new ArrayList<Language>();
        availableLanguages.add(Language.EN_GB);
        availableLanguages.add(Language.DA_DK);
    }


    /**
     * One formatter shared by every instance, producing a two-digit day, two-digit month and
     * four-digit year separated by dashes.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    private final AccountIdFormatter accountFormatter;
    private final DashboardDomainState dashboardDomainState;

    /**
     * Checked exceptions from the superclass constructor propagate; MobilebankAppConfiguration
     * wraps them in an IllegalStateException.
     */
    public DanishBaseConfiguration(Context context) throws Exception {
        super(context);
        this.accountFormatter = new DanishAccountIdFormatter();
        this.dashboardDomainState = new DashboardDomainStateDK();
    }

    @Override
    public CurrencyType getDefaultToCurrencyConverterCountryCode() {
        return CurrencyType.EUR;
    }

    @Override
    public String getCountryCode() {
        return MobilebankConfiguration.CountryCode.DK.name();
    }

    @Override
    public CurrencyType getCurrency() {
        return CurrencyType.DKK;
    }

    @Override
    public Collection<CurrencyType> getDefaultCurrencies() {
        return Arrays.asList(CurrencyType.SEK, CurrencyType.NOK, CurrencyType.USD);
    }

    @Override
    public AccountIdFormatter getAccountIdFormatter() {
        return accountFormatter;
    }

    @Override
    protected DateFormat getDateFormatter() {
        return dateFormat;
    }


    /**
     * Chooses the start screen from two inputs: whether the system screen reader's touch
     * exploration is on, and the stored simple-menu flag, which defaults to false.
     */
    @Override
    public Intent getDefaultIntent(Context context) {
        AccessibilityManager accessibilityService = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isTouchExplorationEnabled = accessibilityService.isTouchExplorationEnabled();
        boolean simpleMenuEnabled = PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false);
        // touch exploration is on: remember the simple menu as enabled

        if (isTouchExplorationEnabled && !simpleMenuEnabled) {
            // Runs only when touch exploration is on and the flag is still false, so it always
            // writes true; once written, the flag survives later launches with touch exploration
            // off.
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {

                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putBoolean(PreferenceUtils.PreferenceKeys.simpleMenuEnabled.name(), isTouchExplorationEnabled);
                }
            });
        }

        // Trace: touch off and flag false gives the dashboard; touch on gives the accessibility
        // screen; touch off with the flag already stored true also gives the accessibility screen.
        if (!isTouchExplorationEnabled && !simpleMenuEnabled) {
            return DashboardActivity.getLauncherIntent(context, true);
        }
        return AccessibilityActivity.getLauncherIntent(context, true);
    }

    @Override
    public EPaymentActivity.State getEPaymentState() {
        return new EPaymentActivity.DKState();
    }

    @Override
    public Intent getSnapcashIntent(Context context, String accountId) {
        return null;
    }

    /**
     * The second constructor argument is the negation of isCollapsed, so a collapsed domain widget
     * passes false.
     */
    @Override
    AbstractWidget getEpaymentWidget(DomainWidget domainWidget) {
        return new DKEpaymentWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
    }

    @Override
    AbstractWidget getTotalkreditWidget(DomainWidget domainWidget) {
        return new TotalkreditWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
    }

    /**
     * Returns null, so no SnapCash widget is built in this configuration; getSnapcashIntent
     * likewise returns null.
     */
    @Override
    AbstractWidget getSnapCashWidget(DomainWidget domainWidget) {
        return null;
    }

    @Override
    AbstractWidget getCustodyWidget(DomainWidget domainWidget) {
        return new CustodyWidget(domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments());
    }

    @Override
    public TransferActivity.State getTransferState() {
        return new TransferActivity.DKState();
    }

    @Override
    public TransferActivityNoWizard.State getTransferNoWizardState() {
        return new TransferActivityNoWizard.DKState();
    }

    @Override
    public BlockCardState getBlockCardState() {
        return new BlockCardState.DKState();
    }

    /**
     * Returns the single DashboardDomainStateDK created in the constructor, so every caller shares
     * one state object.
     */
    @Override
    public DashboardDomainState getDashboardDomainState() {
        return dashboardDomainState;
    }

    @Override
    public Intent getTransferIntent(Context context) {
        return TransferActivityNoWizard.getLauncherIntent(context, null);
    }

    @Override
    public LoginActivity.State getLoginState() {
        return LoginState.DK;
    }

    @Override
    public int getSSNLenght() {
        return 34;
    }

    @Override
    public int getOwnMessageMaxLength() {
        return 20;
    }

    @Override
    public Intent getPaymentIntent(Context context) {
        return GiroActivity.getLauncherIntent(context);
    }

    /**
     * Returns null whatever the payment id.
     */
    @Override
    public Intent getPaymentNoIntent(Context context, String paymentId) {
        return null;
    }

    @Override
    public int getPaymentTitleResourceId() {
        return R.string.giro_title;
    }

    @Override
    public int getTransferTitleResourceId() {
        return R.string.transfer_title;
    }

    /**
     * Danish international calling code, given as digits without a plus sign.
     */
    @Override
    public String getMsisdnCountryCode() {
        return "45";
    }

    @Override
    public boolean useMobileFavorites() {
        return false;
    }

}
