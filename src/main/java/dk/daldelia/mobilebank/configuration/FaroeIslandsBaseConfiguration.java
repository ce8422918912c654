/*
 * Supplies the Faroese settings: Faroese and English as languages, and Faroese login, dashboard
 * and card-blocking state. It reuses Danish account id formatting, DKK as currency and the Danish
 * transfer, e-payment and regular-transfer states. MobilebankAppConfiguration builds it for
 * Faroese app ids and the Faroese screenshot id. Unlike the Danish configuration it offers no
 * Totalkredit widget, shows customer information in settings, and picks its start language from a
 * resource flag. The formatter and dashboard state are built once in the constructor and reused.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.content.Intent;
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
import dk.daldelia.android.dashboard.service.DashboardDomainStateFO;
import dk.daldelia.android.investment.widgets.CustodyWidget;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginState;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.payment.epayment.DKEpaymentWidget;
import dk.daldelia.android.payment.epayment.EPaymentActivity;
import dk.daldelia.android.payment.giro.GiroActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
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
import java.util.Locale;

public class FaroeIslandsBaseConfiguration extends AbstractAppConfiguration
{
	/**
	 * Shared by every instance; renders day, month and four-digit year separated by dashes, as the
	 * Danish configuration does.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat( "dd-MM-yyyy" );
	private final AccountIdFormatter accountFormatter;
	private final DashboardDomainState dashboardDomainState;

	static {
		// Assigns the superclass's shared static language list, replacing any list another
		// subclass's initializer set; Faroese is listed first.
		availableLanguages = new ArrayList<Language>();
		availableLanguages.add( Language.FO_FO );
		availableLanguages.add( Language.EN_GB );
	}

	public FaroeIslandsBaseConfiguration(Context context) throws Exception
	{
		super( context );
		accountFormatter = new DanishAccountIdFormatter();
		dashboardDomainState = new DashboardDomainStateFO();
	}

	@Override
	public String getCountryCode()
	{
		return MobilebankConfiguration.CountryCode.FO.name();
	}

	@Override
	public AccountIdFormatter getAccountIdFormatter()
	{
		return accountFormatter;
	}

	@Override
	protected DateFormat getDateFormatter()
	{
		return dateFormat;
	}

	@Override
	public Intent getDefaultIntent( Context context )
	{
		AccessibilityManager accessibilityService = (AccessibilityManager) context.getSystemService( Context.ACCESSIBILITY_SERVICE );
		boolean isTouchExplorationEnabled = accessibilityService.isTouchExplorationEnabled();
		boolean simpleMenuEnabled = PreferenceUtils.getBoolean( PreferenceUtils.PreferenceKeys.simpleMenuEnabled, false );
		// Chooses the accessibility screen if touch exploration is on or the stored simple-menu
		// flag is true. Unlike the Danish configuration this method never writes the flag, so with
		// touch exploration off it returns the dashboard unless the flag was already stored true.
		if( !isTouchExplorationEnabled && !simpleMenuEnabled )
		{
			return DashboardActivity.getLauncherIntent( context, true );
		}
		else
		{
			return AccessibilityActivity.getLauncherIntent( context, true );
		}
	}

	@Override
	public Intent getTransferIntent( Context context )
	{
		return TransferActivityNoWizard.getLauncherIntent( context, null );
	}

	@Override
	public boolean showCustomerInformationInSettings()
	{
		return true;
	}

	@Override
	public EPaymentActivity.State getEPaymentState()
	{
		return new EPaymentActivity.DKState();
	}

	@Override
	public boolean useMobileFavorites()
	{
		return false;
	}

	@Override
	public Intent getSnapcashIntent( Context context, String accountId )
	{
		return null;
	}

	/**
	 * Returns null, so no Totalkredit widget is built for Faroese banks, whereas the Danish
	 * configuration builds one.
	 */
	@Override
	AbstractWidget getTotalkreditWidget( DomainWidget domainWidget )
	{
		return null;
	}

	@Override
	AbstractWidget getEpaymentWidget( DomainWidget domainWidget )
	{
		// Passes the negation of isCollapsed as the second argument, so a collapsed domain widget
		// gives false.
		return new DKEpaymentWidget( domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments() );
	}

	@Override
	AbstractWidget getSnapCashWidget( DomainWidget domainWidget )
	{
		return null;
	}

	@Override
	AbstractWidget getCustodyWidget( DomainWidget domainWidget )
	{
		return new CustodyWidget( domainWidget.getId(), !domainWidget.isCollapsed(), domainWidget.getArguments() );
	}

	@Override
	public CurrencyType getDefaultToCurrencyConverterCountryCode()
	{
		return CurrencyType.EUR;
	}

	@Override
	public DashboardDomainState getDashboardDomainState()
	{
		return dashboardDomainState;
	}

	@Override
	public CurrencyType getCurrency()
	{
		// Currency stays DKK, the same as the Danish configuration.
		return CurrencyType.DKK;
	}

	@Override
	public Collection<CurrencyType> getDefaultCurrencies()
	{
		return Arrays.asList( CurrencyType.SEK, CurrencyType.NOK, CurrencyType.USD );
	}

	@Override
	public LoginActivity.State getLoginState()
	{
		return LoginState.FO;
	}

	@Override
	public TransferActivity.State getTransferState()
	{
		return new TransferActivity.DKState();
	}

	@Override
	public TransferActivityNoWizard.State getTransferNoWizardState()
	{
		return new TransferActivityNoWizard.DKState();
	}

	@Override
	public int getOwnMessageMaxLength()
	{
		return 20;
	}

	@Override
	public int getSSNLenght()
	{
		return 34;
	}

	@Override
	public Intent getPaymentIntent( Context context )
	{
		return GiroActivity.getLauncherIntent( context );
	}

	@Override
	public Intent getPaymentNoIntent( Context context, String paymentId )
	{
		return null;
	}

	@Override
	public RegularTransferFormActivity.State getRegularTransferFormState()
	{
		// Overrides the regular-transfer form state with the Danish one; the Danish configuration
		// does not override this member.
		return new RegularTransferFormActivity.DKState();
	}

	@Override
	public int getPaymentTitleResourceId()
	{
		return R.string.giro_title;
	}

	@Override
	public int getTransferTitleResourceId()
	{
		return R.string.transfer_title;
	}

	@Override
	public String getMsisdnCountryCode()
	{
		// Faroese international calling code, as digits without a plus sign.
		return "298";
	}

	@Override
	public BlockCardState getBlockCardState()
	{
		// Faroese card-blocking state, in contrast to the Danish-style states used for transfers
		// and e-payments above.
		return new BlockCardState.FOState();
	}

	@Override
	public String getStartLanguage()
	{
		// With the screenshotMode boolean resource true, the start language follows the device
		// locale's language code, for example en on an English device; otherwise Faroese is the
		// start language regardless of the device.
		if( resources.getBoolean( R.bool.screenshotMode ) )
		{
			return Locale.getDefault().getLanguage();
		}
		else
		{
			// default FO
			return Language.FO_FO.toString();
		}
	}

}
