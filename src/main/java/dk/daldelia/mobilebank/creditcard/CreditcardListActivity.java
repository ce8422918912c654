/*
 * Shows the credit cards passed in its launch intent as a list, hosted in a
 * CreditcardListFragment. When a card is picked, it opens CreditcardTransactionActivity. The array
 * travels as a serializable intent extra and is read back the same way for the fragment and for
 * the next screen.
 */
package dk.daldelia.mobilebank.creditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.mobilebank.R;

public class CreditcardListActivity extends AbstractTaskActivity implements CreditcardListFragment.Callback {
    private static final String DATE_CREDITCARD_LIST = CreditcardListActivity.class.getName() + ".creditcardList";

    public static Intent getLauncherIntent(Context context, Account[] creditcards) {
        Intent intent = new Intent(context, CreditcardListActivity.class);
        intent.putExtra(DATE_CREDITCARD_LIST, creditcards);
        return intent;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCreditCard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// On recreation the fragment manager restores the fragment itself, so adding it again here
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(getMainContentFrameResourceId(),
							CreditcardListFragment.newInstance(getCreditcards())).commit();
		}
    }

	@Override
	public void onCreditCardSelected(Account creditcard) {
		// Passes the whole list along with the chosen card's id, so the next screen can page
		// between all cards and start at the selected one.
		startActivity(CreditcardTransactionActivity.getLauncherIntent(this, getCreditcards(), creditcard.getId()));
	}
	
	private Account[] getCreditcards() {
		return MobilebankApplication.getArray(getIntent().getSerializableExtra(DATE_CREDITCARD_LIST), Account.class);
	}

	@Override
	protected int getTitleId() {
		return R.string.creditcard_title;
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}
}
