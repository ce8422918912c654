/*
 * Hosts the security details screen and routes its buy, sell and help actions to other screens.
 * The selected security and the custody travel as extras in the launch intent. The security goes
 * into a details fragment that is added only once, and the custody is kept for later buy requests.
 * Buy passes that custody on to the trade screen, while sell passes the custody holdings supplied
 * by the fragment instead.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.investment.HelpActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.trade.SecurityTradeActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Activity responsible for showing details for a security
 */
public class SecurityDetailsActivity extends AbstractTaskActivity implements
		SecurityDetailsFragment.Callback {

	/**
	 * Fragment tag used to find the existing details fragment after recreation.
	 */
	private static final String TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT = SecurityDetailsActivity.class.getName() + "TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT";

	/**
	 * Extra keys are prefixed with the class name so they do not clash with other intent extras.
	 */
	private static final String TAG_INVESTMENT_SECURITY_DETAILS_SELECTED = SecurityDetailsActivity.class.getName() + "TAG_INVESTMENT_SECURITY_DETAILS_SELECTED";
	private static final String TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY = SecurityDetailsActivity.class.getName() + "TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY";

	private CustodyDetailsModel mCustodyDetailsModel;

    /**
	 * Create intent for launching activity
	 *
	 * @param context the creating context
	 * @param security {@link SecurityModel} security
	 * @param custodyDetailsModel the {@link CustodyDetailsModel}
	 *
	 * @return intent for launching activity
	 */
	public static Intent getLauncherIntent(final Context context, final SecurityModel security, final CustodyDetailsModel custodyDetailsModel) {
		final Intent intent = new Intent(context, SecurityDetailsActivity.class);

        // Both extras are read back in onCreate; a null custody comes back as null and reaches buy
        // as null.
        intent.putExtra(TAG_INVESTMENT_SECURITY_DETAILS_SELECTED, security);
        intent.putExtra(TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY, custodyDetailsModel);
		return intent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getTitleId() {
		return R.string.investment_securitydetails_header;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSecure() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
		// Reports the screen as available under every service configuration.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();

		SecurityDetailsFragment fragment = (SecurityDetailsFragment) fragmentManager.findFragmentByTag(TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT);
		// The custody is read from the intent on every creation, so buy keeps it after recreation.
		mCustodyDetailsModel = (CustodyDetailsModel)getIntent().getSerializableExtra(TAG_INVESTMENT_SECURITY_DETAILS_CUSTODY);
		// A fragment with this tag exists only after recreation, so the security is read only on
		// first creation.
		if (fragment == null) {
			SecurityModel securityModel = (SecurityModel) getIntent().getSerializableExtra(TAG_INVESTMENT_SECURITY_DETAILS_SELECTED);

			fragment = SecurityDetailsFragment.newInstance(securityModel);

			// Adds the fragment to the base activity's main content frame under the tag looked up
			// above.
			fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_INVESTMENT_SECURITY_DETAILS_FRAGMENT).commit();
		}
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.security_details_menu, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void buy(final SecurityDetailsModel security, final SecurityExtraDetails securityExtraDetails, final boolean isBuy) {
		// Passes the custody stored at creation and the buy flag, which chooses between the buy
		// and sell direction of the trade screen.
		startActivity(SecurityTradeActivity.getLauncherIntent(this, security, securityExtraDetails, mCustodyDetailsModel, isBuy));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sell(final SecurityDetailsModel security, final SecurityExtraDetails securityExtraDetails, final CustodySecurity[] custodySecurities) {
		// Uses the holdings supplied by the fragment rather than the stored custody.
		startActivity(SecurityTradeActivity.getLauncherIntent(this, security, securityExtraDetails, custodySecurities));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void info() {
		// Opens the help screen with this screen's help body and title strings.
		startActivity(HelpActivity.getLauncherIntent(this, getString(R.string.investment_securitydetails_help_body), R.string.investment_securitydetails_help_title));
	}

}
