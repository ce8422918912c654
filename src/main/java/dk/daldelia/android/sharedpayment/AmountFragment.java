/*
 * Concrete amount fragment with no limit check and input that always counts as valid, which can
 * load its account later from an id stored in its arguments. Until an account is set, the balance
 * and status texts are hidden; setAccount shows them again.
 */
package dk.daldelia.android.sharedpayment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.service.AccountService;

public class AmountFragment extends AbstractAmountFragment {

	private static final String DATA_ACCOUNT_ID = AmountFragment.class.getName() + ".AccountId";

	public static AmountFragment newInstance(long amount, String accountId) {
		AmountFragment fragment = new AmountFragment();			
		fragment.setArguments(getArguments(amount, accountId));
		return fragment;
	}

	/**
	 * The account id is optional, and without it no id key is added.
	 */
	protected static Bundle getArguments(long amount, String accountId){
		Bundle bundle = newArguments(amount);
		if (accountId != null) {
			bundle.putString(DATA_ACCOUNT_ID, accountId);
		}
		return bundle;
	}

	@Override
	public void setAccount(Account account) {
		// The hidden texts are revealed only on the switch from no account to one, and only once
		// the views exist.
		if (getAccount() == null && (getView() != null) && (getRemaindingAmount() != null)) {
			getRemaindingAmount().setVisibility(View.VISIBLE);
			getStatus().setVisibility(View.VISIBLE);
		}
		super.setAccount(account);
		notifyDataSetChanged();
	}

	@Override
	public void onCreateView(Bundle savedState) {
		getStatus().setText(R.string.sharedpayment_amountNewBalance_label);
		if (getAccount() != null) {
			notifyDataSetChanged();
		} else {
			getRemaindingAmount().setVisibility(View.INVISIBLE);
			getStatus().setVisibility(View.INVISIBLE);
			String accountId = getArguments().getString(DATA_ACCOUNT_ID);				
			if (!TextUtils.isEmpty(accountId)) {
				// Loads the account by the id passed to newInstance; setAccount then refreshes the
				// display.
				setAccount(AccountService.getAccountById(accountId));
			}
		}
	}

	@Override
	public void changed() {		
	}

	@Override
	public long getMaximumLimit() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
