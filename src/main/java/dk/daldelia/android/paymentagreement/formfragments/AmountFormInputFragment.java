package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.paymentagreement.R;

/**
 * 
 *         this fragment asks for the amount of money that will be transferred
 */
public class AmountFormInputFragment extends AbstractFormInputFragment {

	/**
	 * Instantiates a new amount form input fragment.
	 */
	public AmountFormInputFragment() {

	}

	private static final String DATA_AMOUNT = AmountFormInputFragment.class.getName() + "DATA_AMOUNT";
	private static final String DATA_ACCOUNT = AmountFormInputFragment.class.getName() + "DATA_ACCOUNT";
	private static final String DATA_SHOW_ORE = AmountFormInputFragment.class.getName() + "DATA_SHOW_ORE";

	private TextView mStatus;
	private TextView mAmount;
	private TextView mRemainingAmount;
	private NumericKeyboard mKeyboard;
	private Callback mListener;
	private long mNumericAmount;
	private Account mAccount;
	private boolean mLimitDefined = true;

	/**
	 * Instantiates a new amount form input fragment.
	 * 
	 * @param amount
	 *            the amount
	 * @param account
	 *            the account to compute remaining limit, may be null
	 * @param showOre
	 *            shows ore after the decimal point
	 */
	public static AmountFormInputFragment newInstance(long amount, Account account, boolean showOre) {
		AmountFormInputFragment fragment = new AmountFormInputFragment();
		Bundle bundle = new Bundle();

		bundle.putLong(DATA_AMOUNT, amount);
		bundle.putSerializable(DATA_ACCOUNT, account);
		bundle.putBoolean(DATA_SHOW_ORE, showOre);

		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (Callback) activity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.payment_agreement_amount_fragment, container, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The account may be null; then the remaining amount is measured against the maximum limit
		// instead.
		mAccount = (Account) getArguments().getSerializable(DATA_ACCOUNT);
		mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
		mKeyboard.setListener(new NumericPadListener());
		mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onAmountSet(getmNumericAmount(), isValid());
			}

		});

		mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
		mKeyboard.getSecondaryButton().setEnabled(true);
		mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onCancelled();
			}
		});

		mStatus = (TextView) getView().findViewById(R.id.statusText);
		mAmount = (TextView) getView().findViewById(R.id.amount);
		mRemainingAmount = (TextView) getView().findViewById(R.id.remainingAmount);

		mAmount.setText(formatAmount());
		setText(R.id.statusText, mAccount == null ? "" : getString(R.string.account_available_label));

		getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isShowOre()) {
					// Amounts are in minor units; with ore shown one digit is dropped, e.g. 12345
					// becomes 1234.
					mNumericAmount = mNumericAmount / 10;
				} else {
					// Without ore the last whole-unit digit is dropped and the ore kept at zero,
					// e.g. 12300 becomes 1200.
					mNumericAmount = mNumericAmount / 1000 * 100;
				}
				notifyDataSetChanged();
			}

		});

		getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mNumericAmount = 0;
				notifyDataSetChanged();
				return true;
			}

		});

		if (getArguments() != null) {
			if (getArguments().containsKey(DATA_AMOUNT)) {
				mNumericAmount = getArguments().getLong(DATA_AMOUNT);
				// The initial amount is removed after first use so a later recreation does not
				// overwrite what the user has typed.
				getArguments().remove(DATA_AMOUNT);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTitle() {
		return R.string.payment_agreements_amount_title;
	}
	
	/**
	 * Checks if is show ore.
	 * 
	 * @return true, if is show ore
	 */
	private boolean isShowOre() {
		// Ore is shown when the argument is absent.
		return getArguments().getBoolean(DATA_SHOW_ORE, true);
	}

	/**
	 * Updates the amount, the primary button and the remaining limit.
	 */
	private void notifyDataSetChanged() {
		mAmount.setText(formatAmount());
		mKeyboard.getPrimaryButton().setEnabled(isValid());

		if (ismLimitDefined()) {
			Amount remainingLimit = getCalculatedRemainingLimit();
			getRemaindingAmount().setText(getBankConfiguration().formatAmount(remainingLimit, true));

			int primaryColor = getPrimaryTextColor();
			int warningColor = getErrorTextColor();

			// A negative remaining amount, meaning the entry exceeds the available amount, is
			// shown in the error color.
			getRemaindingAmount().setTextColor(remainingLimit.getValue() < 0 ? warningColor : primaryColor);
		}
	}

	/**
	 * Gets the account.
	 * 
	 * @return the account
	 */
	private Account getAccount() {
		return mAccount;
	}

	/**
	 * Sets the account.
	 * 
	 * @param account
	 *            the new account
	 */
	private void setAccount(Account account) {
		mAccount = account;
		getArguments().putSerializable(DATA_ACCOUNT, account);
	}

	/**
	 * @param mLimitDefined
	 *            the mLimitDefined to set
	 */
	private void setmLimitDefined(boolean mLimitDefined) {
		getRemaindingAmount().setVisibility(mLimitDefined ? View.VISIBLE : View.GONE);
		this.mLimitDefined = mLimitDefined;
		notifyDataSetChanged();
	}

	/**
	 * @return the mLimitDefined
	 */
	private final boolean ismLimitDefined() {
		return mLimitDefined;
	}

	/**
	 * @return the mStatus
	 */
	private TextView getmStatus() {
		return mStatus;
	}

	/**
	 * Gets the remainding amount.
	 * 
	 * @return the remainding amount
	 */
	private TextView getRemaindingAmount() {
		return mRemainingAmount;
	}

	/**
	 * @return the mNumericAmount
	 */
	private long getmNumericAmount() {
		return mNumericAmount;
	}

	/**
	 * @param mNumericAmount
	 *            the mNumericAmount to set
	 */
	private void setmNumericAmount(long mNumericAmount) {
		this.mNumericAmount = mNumericAmount;
	}

	/**
	 * Resets the entered amount.
	 */
	private void reset() {
		mNumericAmount = 0;
		notifyDataSetChanged();
	}

	/**
	 * Format amount.
	 * 
	 * @return the string
	 */
	private String formatAmount() {
		Amount amount = new Amount(mNumericAmount);

		return isShowOre() ? getBankConfiguration().formatAmount(amount, false) : getBankConfiguration().formatAmountWithoutOre(amount);
	}

	/**
	 * Gets the calculated remaining limit.
	 * 
	 * @return the calculated remaining limit
	 */
	private Amount getCalculatedRemainingLimit() {
		final Amount calculatedRemainingLimit;

		if (getAccount() == null) {
			mRemainingAmount.setVisibility(View.INVISIBLE);
			// With no account the limit is Integer.MAX_VALUE, e.g. an entry of 100 leaves
			// 2147483547.
			calculatedRemainingLimit = new Amount(getMaximumLimit() - mNumericAmount, getCurrency());
		} else {
			mRemainingAmount.setVisibility(View.VISIBLE);
			calculatedRemainingLimit = new Amount(getAccount().getAvailableAmount().getValue() - mNumericAmount, getCurrency());
		}

		return calculatedRemainingLimit;
	}

	/**
	 * Gets the keyboard.
	 * 
	 * @return the keyboard
	 */
	private NumericKeyboard getmKeyboard() {
		return mKeyboard;
	}

	/**
	 * Gets the currency.
	 * 
	 * @return the currency
	 */
	private CurrencyType getCurrency() {
		return getAccount() != null ? getAccount().getCurrency() : getBankConfiguration().getCurrency();
	}

	/**
	 * Note: For now, the maximum is defined by the int.max value.
	 */
	private long getMaximumLimit() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Checks if is valid.
	 * 
	 * @return true, if is valid
	 */
	private boolean isValid() {
		final boolean isAmountValid = true;

		/* Note: Limit checks are not applicable */

		return isAmountValid;
	}

	/**
	 * 
	 *         this provides a listener for the numeric pad.
	 */
	private class NumericPadListener extends OnNumberPressedListenerHelper {
		// Note: the maximum is Integer.MAX_VALUE

		@Override
		public void onNumericPressed(int number, String symbol, String letter) {

			// Each key shifts the amount one digit left; without ore the digit lands in the
			// whole-unit place, e.g. 1200 then 5 gives 12500.
			long amount = (getmNumericAmount() * 10) + (isShowOre() ? number : number * 100);

			// Keys that would push the amount above Integer.MAX_VALUE are ignored while the limit
			// is defined.
			if (amount > getMaximumLimit() && ismLimitDefined()) {
				return;
			}

			setmNumericAmount(amount);
			notifyDataSetChanged();
		}
	}

	/**
	 * 
	 *         The callback must implement this interface so that it can receive
	 *         the amount.
	 */
	public static interface Callback extends AbstractFormInputFragment.Callback {

		/**
		 * Notifies when the amount has been set
		 * 
		 * @param amount
		 *            the entered amount
		 * @param isSelectButtonEnable
		 *            whether the amount is valid
		 */
		void onAmountSet(final long amount, boolean isSelectButtonEnable);
	}
}
