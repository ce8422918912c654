/*
 * Shows an account's terms by hosting AccountTermsFragment, passing it the account and display
 * name from the launcher intent. The fragment is added once and found again by its class-name tag
 * after recreation.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AccountTermsActivity extends AbstractTaskActivity {

	ListView listview;

	/**
	 * Plain string keys, shared only between getLauncherIntent and onCreate.
	 */
	private static final String ACCOUNT = "ACCOUNT";
    private static final String ACCOUNT_NAME = "ACCOUNT_NAME";

    /**
     * The account goes in as a Serializable extra and the display name as a String extra.
     */
    public static Intent getLauncherIntent(Context context, Account account, String accountName) {
		Intent intent = new Intent(context, AccountTermsActivity.class);
		intent.putExtra(ACCOUNT, account);
        intent.putExtra(ACCOUNT_NAME, accountName);
		return (intent);
	}

	AccountTermsFragment mFragment;

	@Override
	protected boolean isSecure() {
		return true;
	}

    @Override
    protected boolean showActionbarUp() {return true;}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.accountTerms_title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		FragmentManager fm = getSupportFragmentManager();
		// Finding the fragment by tag avoids adding a duplicate when the activity is recreated.
		mFragment = (AccountTermsFragment) fm.findFragmentByTag(AccountTermsFragment.class.getName());
		if (mFragment == null) {
            // The extras are read only when the fragment is first created. After that the fragment
            // relies on its own retained arguments.
            mFragment = AccountTermsFragment.newInstance((Account) getIntent().getSerializableExtra(ACCOUNT), getIntent().getStringExtra(ACCOUNT_NAME));
			fm.beginTransaction().add(getMainContentFrameResourceId(), mFragment, AccountTermsFragment.class.getName()).commit();
		}
	}
}
