/*
 * A single text field step in which the user renames an account movement and saves the new name
 * through a service call. newInstance seeds the base class with the current and original texts and
 * stores the transaction, which is restored from saved state after recreation. onAttach installs
 * an inner listener: text changes go to the host, and the selection event formats the name and
 * starts the update. changed keeps a formatted copy of the typed name and echoes it to the status
 * text, and isValid decides when saving is allowed. The isRunning flag allows only one update
 * request at a time, and the result goes to the host's Callback.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.accounttransaction.model.EditTransactionTextResponse;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.wizard.AbstractTextFragment;

public class MovementDetailsUpdateFragment extends AbstractTextFragment {
	/**
	 * Implemented by the host activity, which is told of a saved rename or a cancel.
	 */
	public interface Callback extends AbstractTextFragment.Callback {
		void onTransactionUpdated(final TransactionImpl transaction, 
				final TransactionDetailsImpl transactionDetails);
		void onCancel();
	}
	
	private static final String DATA_TRANSACTION = MovementDetailsUpdateFragment.class.getName()
			+ ".DATA_TRANSACTION";
	private MovementDetailsUpdateFragment.Callback mListener = null;
	/**
	 * The formatted name last typed; it is what the update request sends.
	 */
	private String mNewTransactionName;
	private Transaction mTransaction;
	
	/**
	 * The transaction must be non-null, because its text and original text are read here.
	 */
	public static MovementDetailsUpdateFragment newInstance(final Transaction transaction) {
		Bundle bundle = newArguments(
				transaction.getText(),
				transaction.getOriginalText());
		bundle.putSerializable(DATA_TRANSACTION, transaction);
		MovementDetailsUpdateFragment fragment = new MovementDetailsUpdateFragment();
		fragment.setArguments(bundle);
		return fragment;		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (Callback) activity;
		
		// The base class gets this inner listener rather than the activity, so the save flow stays
		// inside this fragment and only text changes are forwarded.
		super.setListener(new AbstractTextFragment.Callback() {
			@Override
			public void onTextSelected(final AbstractTextFragment stepFragment, final String record,
					boolean state) {
				// Disabling the save button first stops repeated taps while the request runs.
				getPrimaryButton().setEnabled(false);
				mNewTransactionName = formatName(mNewTransactionName);
				updateTransaction(mTransaction);
			}

			@Override
			public void onTextChanged(final AbstractTextFragment stepFragment, final String record,
					final boolean state) {
				mListener.onTextChanged(stepFragment, record, state);
			}
		});
	}
	
	@Override
	protected void onCreateView(final Bundle savedInstanceState) {
		// Saved state is preferred, matching what onSaveInstanceState writes.
		if (savedInstanceState != null) {
			mTransaction = (Transaction) savedInstanceState.getSerializable(DATA_TRANSACTION);
		} else {
			mTransaction = (Transaction) getArguments().getSerializable(DATA_TRANSACTION);
		}
		
		InputFilter[] filterArray = new InputFilter[1];
	    // Limits input to the configured maximum message length.
	    filterArray[0] = new InputFilter.LengthFilter(getMaxLength());
	    getEditText().setFilters(filterArray);
	    // The original text is the hint, so it shows when the field is emptied.
	    getEditText().setHint(mTransaction.getOriginalText());
	    getEditText().setText(mTransaction.getText());
		getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);
		getSecondaryButton().setVisibility(View.VISIBLE);
		getSecondaryButton().setText(R.string.app_cancel_action);
		getSecondaryButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onCancel();				
			}
		});
	    getPrimaryButton().setText(R.string.app_save_action);
		getEditText().setSingleLine(true);
		getEditText().requestFocus();
		// Keeps the soft keyboard open for typing right away; selecting all makes the first
		// keystroke replace the old name.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		getEditText().selectAll();
		// Starts disabled, because unchanged text is never valid.
		getPrimaryButton().setEnabled(false);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(DATA_TRANSACTION, mTransaction);
	}

	@Override
	protected boolean isValid() {
		String newTransactionText = getEditText().getText().toString();
		// Saving needs changed text, and an empty name is rejected only when the current text
		// still equals the original. For example, with text "Rent" and original "Rent", clearing
		// the field is invalid; with text "My rent" and original "Rent", clearing it is valid.
		return mTransaction != null
				&& (!newTransactionText.equals(mTransaction.getText()))
				&& (!mTransaction.getText().equals(mTransaction.getOriginalText())
						|| !TextUtils.isEmpty(newTransactionText));
	}

	@Override
	protected void changed() {
		if (mTransaction == null) {
			return;
		}
		// Keeps the name in the form that will be sent, and shows it in the status text as a
		// preview.
		mNewTransactionName = formatName(getEditText().getText().toString());
		getStatusText().setText(mNewTransactionName);		
	}
	
	private String formatName(final String transactionName) {
		// Newlines become spaces and the ends are trimmed, so "  Rent\nMay " becomes "Rent May".
		return transactionName.replaceAll("\\n", " ").trim();
	}
	
	private int getMaxLength() {
		return MobilebankConfiguration.getInstance().getOwnMessageMaxLength();
	}
		
	protected void updateTransaction(final Transaction transaction) {
		// Ignores a request while another one is still running.
		if (isRunning()) return;
		
		showProgressIndicator();
		running();
		
		AccountMovementUpdateService.updateAccountMovement(
				new AbstractResponseListener<EditTransactionTextResponse>(this) {

					@Override
					public void success(EditTransactionTextResponse updateTransactionTextResponse) {
						// Hands the server's transaction and details to the host, which finishes
						// with them as its result.
						mListener.onTransactionUpdated(
								updateTransactionTextResponse.getTransaction(), 
								updateTransactionTextResponse.getDetails());
					}

					@Override
					public void done() {
						// Clears the running flag so a later save can start, and removes the
						// progress indicator.
						stopped();
						hideProgressIndicator();
					}
				}, 
				transaction.getEntityKey(),
				mNewTransactionName);
	}
}
