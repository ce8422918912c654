/*
 * Shows a list in which the user picks the account that receives money. The list fills in stages:
 * creditable accounts first, then shared agreement accounts, then the creditor rows that
 * subclasses pass to setCreditors. fetchAccounts runs the first request, and its done callback
 * starts fetchSharedAgreementAccounts. That step either appends shared agreement accounts beneath
 * a load-more footer row or, when the feature is off, marks them loaded at once. The fragment and
 * its inner adapter share one list of AccountItemViewModel rows and two loaded flags;
 * onSaveInstanceState stores these without footer rows so onActivityCreated can resume, and
 * subclasses supply the selection state through the abstract hooks.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.paymentagreement.DividerItemDecoration;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.ViewHolderFooter;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 *         This allows to select the account the money goes to.
 */
public abstract class AbstractToAccountFormInputFragment extends AbstractFormInputFragment {

	/**
	 * Keys are prefixed with the class name so they cannot clash with other entries in the same
	 * Bundle.
	 */
	protected static final String DATA_RECEIVER_ACCOUNT_NO = AbstractToAccountFormInputFragment.class.getName()
			+ "DATA_RECEIVER_ACCOUNT_NO";

	/**
	 * Argument key read by getSenderAccountNo; the row whose id equals that value gets the grey
	 * overlay.
	 */
	protected static final String DATA_SENDER_ACCOUNT_NO = AbstractToAccountFormInputFragment.class.getName()
			+ "DATA_SENDER_ACCOUNT_NO";

	/**
	 * Saved-state key for the row list; the next two keys hold the adapter's loaded flags.
	 */
	private static final String DATA_ACCOUNTS = AbstractToAccountFormInputFragment.class.getName() + "DATA_ACCOUNTS";
	private static final String DATA_SHARED_AGREEMENTS_LOADED = AbstractToAccountFormInputFragment.class.getName()
			+ "DATA_SHARED_AGREEMENTS_LOADED";
	private static final String DATA_CREDITORS_LOADED = AbstractToAccountFormInputFragment.class.getName() + "DATA_CREDITORS_LOADED";
	/**
	 * Values returned by getItemViewType; footer rows are load-more indicators and are stripped
	 * before saving.
	 */
	private static final int VIEWTYPE_FOOTER = 0;
	private static final int VIEWTYPE_ACCOUNT = 1;

	/**
	 * Kept while the fragment instance lives, so onActivityCreated reuses it after view recreation
	 * instead of fetching again.
	 */
	private AccountAdapter mAdapter;
	private Callback mListener;
	private RecyclerView mRecyclerView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement Callback, or this cast throws ClassCastException.
		mListener = (Callback) activity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.payment_agreement_toaccount_fragment, container, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

		// There are three start paths: reuse a live adapter, rebuild it from saved state, or start
		// empty and fetch.
		if (mAdapter == null) {
			// Note: Restore saved accounts
			if (savedInstanceState != null && savedInstanceState.containsKey(DATA_ACCOUNTS)) {
				// The saved list is the adapter's own list, saved together with its shared agreement
				// and creditor flags, so a restore resumes where loading stopped.
				ArrayList<AccountItemViewModel> stored = (ArrayList<AccountItemViewModel>) savedInstanceState.getSerializable(DATA_ACCOUNTS);
				mAdapter = new AccountAdapter(stored);
				mAdapter.sharedAgreementsLoaded = savedInstanceState.getBoolean(DATA_SHARED_AGREEMENTS_LOADED);
				mAdapter.creditorsLoaded = savedInstanceState.getBoolean(DATA_CREDITORS_LOADED);
				mRecyclerView.setAdapter(mAdapter);

				// If shared agreements were already loaded, only the subclass hook runs and no
				// request is repeated. Otherwise loading resumes at the shared agreement step, so
				// the creditable accounts already in the list are not fetched again.
				if (mAdapter.isSharedAgreementsLoaded()) {
					sharedAgreementAccountsLoaded();
				} else {
					// Note: the shared agreement accounts are not loaded yet,
					// so fetch them
					fetchSharedAgreementAccounts();
				}
			} else {
				// A null list reports zero items until refreshView fills it.
				mAdapter = new AccountAdapter(null);
				mRecyclerView.setAdapter(mAdapter);
				fetchAccounts();
			}
		} else {
			mRecyclerView.setAdapter(mAdapter);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

		// If the accounts request is still in flight when the fragment resumes, the progress
		// indicator is shown again.
		if (isRunning()) {
			showProgressIndicator();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ArrayList<AccountItemViewModel> items = mAdapter.getListItems();
		if (items != null) {
			// Copies the list so that removing footers does not change what the adapter shows, and
			// walks backwards so removals do not shift indices still to be checked.
			items = new ArrayList<AccountItemViewModel>(items);
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i) != null && items.get(i).getViewType() == VIEWTYPE_FOOTER) {
					items.remove(i);
				}
			}
			outState.putSerializable(DATA_ACCOUNTS, items);
			outState.putBoolean(DATA_SHARED_AGREEMENTS_LOADED, mAdapter.isSharedAgreementsLoaded());
			outState.putBoolean(DATA_CREDITORS_LOADED, mAdapter.isCreditorsLoaded());
		}
	}

	/**
	 * Called from a row click with that row's account; for creditor rows the account is an
	 * AccountCreditor.
	 */
	abstract void onAccountSelected(Account account);

	/**
	 * A non-empty value makes binding check the creditor row whose own name equals it and leave
	 * every plain account unchecked.
	 */
	abstract String getmCreditorName();

	/**
	 * Id of the plain account to show as checked; it is consulted only when getmCreditorName is
	 * empty.
	 */
	abstract String getSelectedAccountId();

	/**
	 * Runs when the shared agreement step completes or is skipped by configuration, and on restore
	 * when that step had already finished.
	 */
	abstract void sharedAgreementAccountsLoaded();

	/**
	 * Called from refreshView after the creditable accounts have replaced the list.
	 */
	abstract void accountsLoaded();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTitle() {
		return R.string.accounts_title;
	}

	@SuppressWarnings("boxing")
	void showLoadmore(int labelResourceId) {
		// Appends the footer row at the end of the list, using the label text, without notifying
		// the adapter.
		AccountItemViewModel listItem = new AccountItemViewModel(VIEWTYPE_FOOTER, null, getResources().getString(labelResourceId));
		getAccountAdapter().list.add(listItem);
	}

	void hideLoadmore() {
		List<AccountItemViewModel> list = getAccountAdapter().list;
		for (int i = 0; i < list.size(); i++) {
			AccountItemViewModel listItem = list.get(i);
			// Each footer row that is found is removed and reported by its position, so
			// RecyclerView updates only that row.
			if (listItem.getViewType() == VIEWTYPE_FOOTER) {
				getAccountAdapter().list.remove(i);
				getAccountAdapter().notifyItemRangeRemoved(i, 1);
			}
		}
	}

	protected boolean isLoadmoreRunning() {
		// Checks only the last row, because showLoadmore appends footers at the end.
		int lastPos = getAccountAdapter().list.size() - 1;
		if (lastPos < 0) {
			return false;
		}
		AccountItemViewModel listItem = getAccountAdapter().list.get(lastPos);
		boolean isLoadmoreRunning = listItem != null && listItem.getViewType() == VIEWTYPE_FOOTER;
		return isLoadmoreRunning;
	}

	/**
	 * Fetches the creditable accounts and afterwards the shared agreement
	 * accounts
	 */
	private void fetchAccounts() {

		// Prevents a second concurrent request; running and stopped set the in-flight state that
		// isRunning reads.
		if (isRunning()) {
			return;
		}

		running();

		AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {

			@Override
			public void success(AccountsResponse result) {
				// A null response yields null accounts, which refreshView treats as no accounts.
				refreshView(getAccountsFromResponse(result));
			}

			@Override
			public void done() {
				super.done();
				stopped();
				hideProgressIndicator();
				// Ensures the list exists before the shared agreement step adds to it, even if
				// success did not set it.
				if (mAdapter.list == null) {
					mAdapter.list = new ArrayList<AccountItemViewModel>();
				}
				// The second stage is started from done, so it always follows the first request.
				fetchSharedAgreementAccounts();
			}

		});
	}

	private void fetchSharedAgreementAccounts() {
		// A footer in the last position means a shared agreement request is already showing
		// progress, so no second request is started.
		if (isLoadmoreRunning()) {
			return;
		}

		// Note: Bypass if shared agreement accounts are not enabled and mark
		// them as loaded
		if (!AccountConfigurationProvider.getInstance().isSharedAgreementsAccount()) {
			// An empty list still goes through the adapter so that its sharedAgreementsLoaded flag
			// is set and the view is refreshed.
			ArrayList<Account> accounts = new ArrayList<>(0);
			addSharedAgreementAccounts(accounts);
			sharedAgreementAccountsLoaded();
			return;
		}

		showLoadmore(R.string.account_loadSharesAgreementAccounts_label);
		AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {

			@Override
			public void success(SharedAgreementGroups result) {
				if (result != null) {

					ArrayList<Account> accounts = new ArrayList<>();
					// Flattens each group's account array into one list, keeping group order.
					for (SharedAgreementGroup group : result.getSharedAgreementGroupList()) {
						accounts.addAll(Arrays.asList(group.getAccountModelList()));
					}

					addSharedAgreementAccounts(accounts);
				}
			}

			@Override
			public void done() {
				super.done();
				// Removes the footer added by showLoadmore before the subclass is told that
				// loading has finished.
				hideLoadmore();
				sharedAgreementAccountsLoaded();
			}

		});
	}

	/**
	 * Returns null for a null response; otherwise returns all creditable accounts.
	 */
	AccountImpl[] getAccountsFromResponse(AccountsResponse accountsResponse) {
		return accountsResponse != null ? accountsResponse.getAllCreditableAccounts() : null;
	}

	private void addSharedAgreementAccounts(ArrayList<Account> accounts) {
		mAdapter.addSharedAgreementAccounts(accounts);
	}

	/**
	 * @return the senderAccountId
	 */
	protected String getSenderAccountNo() {
		return getArguments().getString(DATA_SENDER_ACCOUNT_NO);
	}

	protected AccountAdapter getAccountAdapter() {
		return mAdapter;
	}

	void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
		mAdapter.setCreditors(creditors);
	}

	boolean creditorsLoaded() {
		return mAdapter.isCreditorsLoaded();
	}

	/**
	 * @return the listener
	 */
	protected Callback getListener() {
		return mListener;
	}

	/**
	 * Replaces the whole list with one account row per account, discarding earlier rows, then
	 * notifies the adapter and calls the accountsLoaded hook.
	 */
	private void refreshView(Account[] accounts) {
		mAdapter.list = new ArrayList<AccountItemViewModel>();
		if (accounts != null) {
			for (Account account : accounts) {
				mAdapter.list.add(new AccountItemViewModel(VIEWTYPE_ACCOUNT, account));
			}
		}
		mAdapter.notifyDataSetChanged();
		accountsLoaded();
	}

	/**
	 * 
	 *         This callback is specific to this form input fragment.
	 */
	public static interface Callback extends AbstractFormInputFragment.Callback {

		/**
		 * Notifies when the target account has been selected
		 * 
		 * @param senderAccountId
		 *            the id of the sender account
		 * @param receiverAccountId
		 *            the id of the receiver account
		 */
		void onToAccountSelected(String senderAccountId, String receiverAccountId);
	}

	/**
	 * 
	 * Adapter for accounts
	 * 
	 */
	protected class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Owned jointly with the fragment, which reads and replaces it directly; it stays null
		 * until the first load finishes or state is restored.
		 */
		private ArrayList<AccountItemViewModel> list;
		private AmountPreferences amountPreferences;
		/**
		 * Creditor rows use the base color at 20% alpha, while plain account rows stay
		 * transparent.
		 */
		private int creditorBackgroundColor;
		private int accountBackgroundColor;
		/**
		 * Translucent grey overlay drawn over the sender account's row to set it apart.
		 */
		private Drawable disabledForeground;
		/**
		 * Persisted in saved state so that a restore knows which loading steps are finished.
		 */
		private boolean sharedAgreementsLoaded;
		private boolean creditorsLoaded;

		public AccountAdapter(ArrayList<AccountItemViewModel> accounts) {
			amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
			creditorBackgroundColor = ColorUtils.adjustAlpha(ColorUtils.getBaseColor(getActivity()), 0.2f);
			accountBackgroundColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
			disabledForeground = new ColorDrawable(0xAADDDDDD);

			this.list = accounts;
		}

		void addSharedAgreementAccounts(ArrayList<Account> accounts) {
			for (Account account : accounts) {
				AccountItemViewModel newItem = new AccountItemViewModel(VIEWTYPE_ACCOUNT, account);
				if (!list.contains(newItem)) {
					list.add(newItem);
				}
			}

			// The flag is set even for an empty list, which is how the disabled-configuration path
			// is recorded.
			sharedAgreementsLoaded = true;
			notifyDataSetChanged();
		}

		void setCreditors(Creditor<PaymentResourceCreditorAccount>[] creditors) {
			for (Creditor<PaymentResourceCreditorAccount> creditor : creditors) {
				for (CreditorPayment<PaymentResourceCreditorAccount> payment : creditor.getPayments()) {
					// Uses the creditor name alone when the description is empty or equal to it;
					// otherwise, for example, name Water with description Bill 7 gives Water (Bill
					// 7).
					String name = creditor.getName().equals(payment.getDescription()) || TextUtils.isEmpty(payment.getDescription()) ? creditor.getName()
							: String.format("%s (%s)", creditor.getName(), payment.getDescription());

					// Each payment becomes its own row, keyed by the creditor resource id, with
					// the remaining text fields blank.
					AccountCreditor item = new AccountCreditor(payment.getCreditorResource().getId(), name, "", "", "", "");
					AccountItemViewModel newItem = new AccountItemViewModel(VIEWTYPE_ACCOUNT, item);
					list.add(newItem);
				}
			}

			// Marks creditors as loaded so that creditorsLoaded and saved state report it.
			creditorsLoaded = true;
			notifyDataSetChanged();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Any view type other than the two known types returns null.
			switch (viewType) {
			case VIEWTYPE_ACCOUNT:
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_agreement_item_account, parent, false);
				return new ViewHolderAccount(v);
			case VIEWTYPE_FOOTER:
				View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more_footer, parent, false);
				return new ViewHolderFooter(footer);

			default:
				return null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			AccountItemViewModel viewModel = list.get(position);

			if (viewHolder instanceof ViewHolderAccount) {
				ViewHolderAccount currentViewHolder = (ViewHolderAccount) viewHolder;

				// Creditor rows are checked by name match. Plain accounts are checked only when no
				// creditor name is set and their id matches the selected id.
				if (viewModel.getAccount() instanceof AccountCreditor) {
					currentViewHolder.checkbox.setChecked(viewModel.getAccount().getOwnName().equals(getmCreditorName()));
				} else {
					currentViewHolder.checkbox.setChecked(TextUtils.isEmpty(getmCreditorName())
							&& viewModel.getAccount().getId().equals(getSelectedAccountId()));
				}

				currentViewHolder.primaryLeft.setText(viewModel.getAccount().getOwnName());
				currentViewHolder.secondaryLeft.setText(viewModel.getAccount().getFormattedId());
				if (viewModel.getAccount() instanceof AccountCreditor) {
					currentViewHolder.primaryRight.setText(R.string.payment_agreements_creditors_label);
					// Creditor rows show a label and their formatted currency in place of
					// balances.
					currentViewHolder.secondaryRight.setText(getBankConfiguration().formatAmountCurrency(viewModel.getAccount().getCurrency()));
					currentViewHolder.container.setBackgroundColor(creditorBackgroundColor);
				} else {
					currentViewHolder.primaryRight.setText(amountPreferences.getPrimaryAmountText(viewModel.getAccount()));
					currentViewHolder.secondaryRight.setText(amountPreferences.getSecondaryAmountText(viewModel.getAccount()));
					currentViewHolder.container.setBackgroundColor(accountBackgroundColor);
				}
				// The overlay is cleared in the else branch because recycled views may still carry
				// it from an earlier row.
				if (viewModel.getAccount().getId().equals(getSenderAccountNo())) {
					currentViewHolder.container.setForeground(disabledForeground);
				} else {
					currentViewHolder.container.setForeground(null);
				}
			} else if (viewHolder instanceof ViewHolderFooter) {
				ViewHolderFooter currentViewHolder = (ViewHolderFooter) viewHolder;
				currentViewHolder.footerLabel.setText(viewModel.getText());
				// The footer's spinner is always visible, since a footer exists only while
				// loading.
				currentViewHolder.loadMoreProgress.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getItemCount() {
			// A null list counts as empty, so the adapter can be attached before the first load.
			return list == null ? 0 : list.size();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getItemViewType(int position) {
			return list.get(position).getViewType();
		}

		@Override
		public long getItemId(int position) {
			// Returns the row position as the item id.
			return position;
		}

		/**
		 * Returns the live list, not a copy; onSaveInstanceState copies it before removing
		 * footers.
		 */
		public ArrayList<AccountItemViewModel> getListItems() {
			return list;
		}

		/**
		 * @return the sharedAgreementsLoaded
		 */
		boolean isSharedAgreementsLoaded() {
			return sharedAgreementsLoaded;
		}

		/**
		 * @return the creditorsLoaded
		 */
		boolean isCreditorsLoaded() {
			return creditorsLoaded;
		}

		/**
		 * 
		 *         View holder for accounts
		 */
		public class ViewHolderAccount extends RecyclerView.ViewHolder implements View.OnClickListener {

			public TextView primaryLeft;
			public TextView primaryRight;
			public TextView secondaryLeft;
			public TextView secondaryRight;
			public RadioButton checkbox;
			public FrameLayout container;

			public ViewHolderAccount(View v) {
				super(v);
				v.setOnClickListener(this);

				primaryLeft = (TextView) v.findViewById(R.id.primaryLeft);
				primaryRight = (TextView) v.findViewById(R.id.primaryRight);
				secondaryLeft = (TextView) v.findViewById(R.id.secondaryLeft);
				secondaryRight = (TextView) v.findViewById(R.id.secondaryRight);
				checkbox = (RadioButton) v.findViewById(R.id.selected);
				container = (FrameLayout) v.findViewById(R.id.selectAccount);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onClick(View v) {
				// Maps the clicked item view to its adapter position and passes that row's account
				// to onAccountSelected.
				int pos = mRecyclerView.getLayoutManager().getPosition(v);
				Account account = list.get(pos).getAccount();
				onAccountSelected(account);
			}

		}
	}

}
