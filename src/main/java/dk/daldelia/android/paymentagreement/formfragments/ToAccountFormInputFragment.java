/*
 * Collects the receiving account for a payment agreement. The user either taps an account in the
 * parent's list or types digits on a numeric keyboard into a copy/paste text view. After each
 * change, changed() checks the raw digits against the bank's account-id formatter, which decides
 * whether digit keys and OK are enabled, and then shows the formatted number. OK, Cancel and a
 * list pick report to getListener(). A creditor name that arrives with the prefilled account is
 * dropped as soon as the number is edited. After shared-agreement accounts load, creditors are
 * fetched once under a load-more indicator.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.ui.AbstractTextViewWithCopyPaste;

public class ToAccountFormInputFragment extends AbstractToAccountFormInputFragment
{

	/**
	 * Key for the creditor name, used both in the arguments bundle and in saved instance state.
	 */
	private static final String DATA_CREDITOR_NAME = AbstractToAccountFormInputFragment.class.getName() + "DATA_CREDITOR_NAME";

	/**
	 * Sent to the listener with the number; nulled by every digit press, delete or list pick, so
	 * it only travels with an unedited number.
	 */
	private String mCreditorName;

	private AbstractTextViewWithCopyPaste mAccountTextView;
	/**
	 * Stays null until onActivityCreated assigns it; changed(), both toggles and all button setup
	 * read it, so none may run earlier.
	 */
	private NumericKeyboard mKeyboard = null;

	/**
	 * The receiver account prefills the text view, the sender account is what onAccountSelected
	 * refuses, and the creditor name seeds mCreditorName.
	 */
	public static ToAccountFormInputFragment newInstance(String senderAccountNo, String receiverAccountNo, String creditorName)
	{
		Bundle arguments = new Bundle();
		arguments.putString(DATA_RECEIVER_ACCOUNT_NO, receiverAccountNo);
		arguments.putString(DATA_SENDER_ACCOUNT_NO, senderAccountNo);
		arguments.putString(DATA_CREDITOR_NAME, creditorName);

		ToAccountFormInputFragment instance = new ToAccountFormInputFragment();
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.payment_agreement_toaccount_fragment, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(DATA_CREDITOR_NAME, mCreditorName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A name kept from an earlier call survives; otherwise a restored state or, the first
		// time, the argument fills it.
		if (mCreditorName == null)
		{
			// On first creation savedInstanceState is null, so the argument is read; after
			// recreation the value saved in onSaveInstanceState is used.
			mCreditorName = (savedInstanceState == null ? getArguments() : savedInstanceState).getString(DATA_CREDITOR_NAME);
		}

		mAccountTextView = (AbstractTextViewWithCopyPaste) getView().findViewById(R.id.account);

		mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
		mKeyboard.setListener(new NumericPadListener());

		// These calls must come after mKeyboard is assigned, since each one reaches its buttons
		// through it.
		configureOKButton();
		configureCancelButton();
		configureDeleteButton();

		// The expand button and a tap on the account text share the same toggle: a visible
		// keyboard is hidden, a gone one is shown.
		getView().findViewById(R.id.expand).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mKeyboard.getVisibility() == View.VISIBLE)
					hideKeyboard();
				else
					showKeyboard();
			}
		});

		registerForContextMenu(mAccountTextView);

		// The paste callback is left empty; only textChanged re-runs validation and formatting.
		mAccountTextView.setOnInnerTextChangedListener(new AbstractTextViewWithCopyPaste.OnInnerTextChangedListener()
		{

			@Override
			public void textPasted(String innerText)
			{
			}

			@Override
			public void textChanged(String innerText)
			{
				changed();
			}
		});

		// Saved state wins over arguments here too; a null or empty account leaves the view as
		// inflated.
		Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;
		String receiverAccountNo = data.getString(DATA_RECEIVER_ACCOUNT_NO);
		if (!TextUtils.isEmpty(receiverAccountNo))
		{
			mAccountTextView.setInnerText(receiverAccountNo);
		}

		mAccountTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mKeyboard.getVisibility() == View.VISIBLE)
					hideKeyboard();
				else
					showKeyboard();

			}
		});

		// Run once by hand so key states, OK state and display match the starting text, even when
		// it is empty.
		changed();
	}

	/**
	 * Works on the raw inner text, not the formatted display. Digit keys stay enabled while the
	 * length is below the formatter's full length; for example, with length 10, the tenth digit
	 * disables them.
	 */
	private void changed()
	{
		// Disable digit addition if we reached max digit capacity
		mKeyboard.enableNumericKeys(mAccountTextView.getInnerText().length() < getBankConfiguration().getAccountIdFormatter().getLength());

		// OK needs at least registration-number length plus minimum account length; for example, 4
		// + 6 = 10 digits, so at 9 it stays disabled.
		mKeyboard.getPrimaryButton().setEnabled(
				mAccountTextView.getInnerText().length() >= (getBankConfiguration().getAccountIdFormatter().getRegNoLength() + getBankConfiguration()
						.getAccountIdFormatter().getMinimumAccountNoLength()));
		// Only the displayed text is replaced; the inner text keeps the raw digits that the checks
		// above and the listener use.
		mAccountTextView.setText(getBankConfiguration().getAccountIdFormatter().formatAccount(mAccountTextView.getInnerText()));
		// The list adapter is refreshed on every change.
		getAccountAdapter().notifyDataSetChanged();
	}

	/**
	 * The icon and content description are switched to describe the next action, hiding, so
	 * accessibility text matches what a tap will do.
	 */
	private void showKeyboard()
	{
		((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
		getView().findViewById(R.id.expand).setContentDescription(getString(R.string.app_hideKeyboard_label));
		mKeyboard.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard()
	{
		((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
		getView().findViewById(R.id.expand).setContentDescription(getString(R.string.app_showKeyboard_label));
		mKeyboard.setVisibility(View.GONE);
	}

	/**
	 * The id sent is the raw inner text, unlike getSelectedAccountId, which runs it through the
	 * API formatter.
	 */
	private void configureOKButton()
	{
		mKeyboard.getPrimaryButton().setText(R.string.app_ok_action);
		mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideKeyboard();
				AccountImpl account = new AccountImpl();
				account.setId(mAccountTextView.getInnerText());
				getListener().onToAccountSelected(account.getId(), mCreditorName);
			}
		});
	}

	private void configureCancelButton()
	{
		mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
		// Always enabled, so the user can cancel even with no digits entered.
		mKeyboard.getSecondaryButton().setEnabled(true);
		mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideKeyboard();
				getListener().onCancelled();
			}
		});
	}

	/**
	 * A tap removes one character and a long press clears all; both drop the creditor name because
	 * the number no longer matches it.
	 */
	private void configureDeleteButton()
	{
		getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCreditorName = null;
				mAccountTextView.deleteChar();
			}
		});
		getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				mCreditorName = null;
				mAccountTextView.deleteAll();
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
	}

	/**
	 * Only the primary digit of a key is appended; the secondary and tertiary values are ignored.
	 */
	private class NumericPadListener extends OnNumberPressedListenerHelper
	{

		@Override
		public void onNumericPressed(int primaryValue, String secondaryValue, String tertiaryValue)
		{
			mCreditorName = null;
			mAccountTextView.addText(String.valueOf(primaryValue));
		}
	}

	@Override
	String getmCreditorName()
	{
		return mCreditorName;
	}

	@Override
	String getSelectedAccountId()
	{
		// Returns null before onActivityCreated has looked up the view; after that, it returns the
		// raw digits in the formatter's API form.
		return mAccountTextView == null ? null : getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(mAccountTextView.getInnerText());
	}

	@Override
	void accountsLoaded()
	{
		// With no accounts to pick from, the keyboard opens so typing is offered straight away.
		if (getAccountAdapter().getListItems().size() == 0)
		{
			showKeyboard();
		}

	}

	@Override
	void sharedAgreementAccountsLoaded()
	{
		// Creditors are requested only while none have been loaded; otherwise the indicator that
		// is still showing is just hidden.
		if (!creditorsLoaded())
		{
			loadCreditors();
		}
		else
		{
			hideLoadmore();
		}
	}

	private void loadCreditors()
	{
		// Skips the call while a load-more is already showing, so two creditor requests don't
		// overlap.
		if (isLoadmoreRunning())
		{
			return;
		}

		showLoadmore(R.string.account_loadCreditors_label);

		TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(this)
		{
			@Override
			public void success(CreditorListTransfer[] creditors)
			{
				setCreditors(creditors);
			}

			@Override
			public void done()
			{
				super.done();
				// The indicator is hidden in done(), after the base listener's own handling, not
				// in success().
				hideLoadmore();
			}

		});

	}

	@Override
	void onAccountSelected(Account account)
	{
		// Picking the sender's own account is ignored: nothing is reported and the text is left as
		// it is.
		if (account.getId().equals(getSenderAccountNo()))
		{
			return;
		}
		mCreditorName = null;
		// Listed accounts carry no creditor name, so null is passed; the text view is updated
		// after the listener has been told.
		getListener().onToAccountSelected(account.getId(), null);
		mAccountTextView.setInnerText(account.getId());
	}

}
