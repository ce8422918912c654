/*
 * Pages through a list of credit cards, one NOAccountMovementListFragment per card, starting at
 * the card whose id came in the launch intent. onCreate wires the pager, its line indicator and
 * the adapter. The page listener then sets the title and subtitle from the card at the current
 * pager position. Reservation taps open ReservationDetailsActivity.
 */
package dk.daldelia.mobilebank.creditcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.accounttransaction.AbstractAccountMovementListFragment;
import dk.daldelia.android.accounttransaction.NOAccountMovementListFragment;
import dk.daldelia.android.accounttransaction.ReservationDetailsActivity;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

public class CreditcardTransactionActivity extends AbstractTaskActivity implements
		AbstractAccountMovementListFragment.Callback {
	
	/**
	 * Extra keys are prefixed with the class name so they stay distinct from extras used by other
	 * screens.
	 */
	private final static String DATA_ACCOUNTS = CreditcardTransactionActivity.class.getName() + ".Accounts";
	private final static String DATA_ACCOUNT = CreditcardTransactionActivity.class.getName() + ".Account";
	private AccountAdapter mAdapter;
	
	public static Intent getLauncherIntent(Context context, Account[] creditcards, String accountNo) {
		Intent i = new Intent(context, CreditcardTransactionActivity.class);
		i.putExtra(DATA_ACCOUNTS, creditcards);
		i.putExtra(DATA_ACCOUNT, accountNo);
		return i;
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.LineIndicator;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Account[] accounts = MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_ACCOUNTS), Account.class);
		
		if (mAdapter == null) {
			mAdapter = new AccountAdapter(accounts);
		}
		getViewPager().setAdapter(mAdapter);
		
		getLinePageIndicator().setViewPager(getViewPager());
		getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				// The listener reads the selection through mAdapter, so it only acts once the
				// adapter exists.
				if (mAdapter != null) {
					updateTitleAndMenu(getSelectedAccount());
				}
			}
		});
		
		// Finds the index of the card whose id equals the requested account id. For example, a
		// match at index 2 opens on the third page. With no match, the pager stays on its first
		// page.
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].getId().equals(getIntent().getStringExtra(DATA_ACCOUNT))) {
				getViewPager().setCurrentItem(i);
				break;
			}
		}
    }
    
    @Override
	protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
    	return serviceConfiguration.isCreditCard();
    }

	@Override
	protected boolean showActionbarUp() {
		return true;
	}
	
	private Account getSelectedAccount() {
		// The pager position indexes the adapter's array directly, because page i is built from
		// accounts[i].
		return mAdapter.accounts[getViewPager().getCurrentItem()];
	}

	private void updateTitleAndMenu(Account account) {
		// The title prefers the card's own name and falls back to the formatted id. The subtitle
		// always shows the formatted id, so a card with no own name shows the id twice.
		setTitle(TextUtils.isEmpty(account.getOwnName()) ? account.getFormattedId() : account.getOwnName());
		setSubtitle(account.getFormattedId());
	}
	
	@Override
	public void onTransactionSelected(int position, Transaction[] transactions, boolean enrichmentSuccessful) {
	}

	@Override
	public void onFuturePaymentSelected(int position, String operationType, FuturePaymentListItem[] futurePayment) {
	}

	@Override
	public void onReservationSelected(int position, Reservation[] reservations) {
		Intent intent = ReservationDetailsActivity.getLauncherIntent(this, reservations, position);
		// Starts the details screen only when a launcher intent was returned.
		if(intent != null){
			startActivity(intent);
		}
	}

	/**
	 * No implementation
	 */
	@Override
	protected int getTitleId() {
		return 0;
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	private class AccountAdapter extends MobilbankFragmentStatePagerAdapter<AbstractAccountMovementListFragment> {
		private Account[] accounts;
		
		public AccountAdapter(Account[] accounts) {
			super(getSupportFragmentManager());
			this.accounts = accounts;
		}

		@Override
		public AbstractAccountMovementListFragment getItem(int position) {
			// Page i shows the movements of accounts[i], the same index getSelectedAccount relies
			// on.
			return NOAccountMovementListFragment.newInstance(accounts[position], false, true, false, false);
		}

		@Override
		public int getCount() {
			// A null array yields zero pages.
			return accounts == null ? 0 : accounts.length;
		}
	}

	@Override
	public Transaction[] getUpdatedTransactionList( AbstractAccountMovementListFragment callerFragment) {
		return null;
	}

}
