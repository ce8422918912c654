/*
 * Adds a creditor reference field to the shared regular transfer form and replaces its validation.
 * setupInputFields looks up the field, blocks typing in it and sends taps to mListener instead.
 * onActivityCreated attaches a text watcher to the field, and updateView copies the model's
 * reference into it. hasErrors clears old errors, then checks frequency, source account, amount,
 * target account and reference in that order. Each failure is registered on its field, and an
 * error is shown on the control the checks end with.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

public class RegularTransferFormDKFragment extends AbstractRegularTransferFormFragment {

	/**
	 * Null until setupInputFields assigns it; onActivityCreated, updateView and removeAllErrors
	 * all dereference it.
	 */
	private EditText mCreditorReferenceView;

	static RegularTransferFormDKFragment newInstance() {
		RegularTransferFormDKFragment f = new RegularTransferFormDKFragment();

		// Both factories pass false for the flag that the NO variant takes from its caller as
		// regularTransferTo3rdParty, so this form is never built with that flag set.
		Bundle args = fillWithArguments(false);
		f.setArguments(args);

		return f;
	}

	static RegularTransferFormDKFragment newInstance(final ValueObjectRegularTransfer regularTransfer) {
		RegularTransferFormDKFragment f = new RegularTransferFormDKFragment();

		Bundle args = fillWithArguments(regularTransfer, false);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.payment_agreement_regulartransfer_form_dk_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The field must already be assigned by setupInputFields by this point, or this line
		// throws a NullPointerException.
		mCreditorReferenceView.addTextChangedListener(new GenericEditTextWatcher(this, mCreditorReferenceView));
	}

	@Override
	public void updateView(final ValueObjectRegularTransfer regularTransfer) {
		super.updateView(regularTransfer);

		mCreditorReferenceView.setText(regularTransfer.getCreditorReference());
	}

	@Override
	protected void setupInputFields() {
		super.setupInputFields();

		mCreditorReferenceView = (EditText) findViewById(R.id.reqularTransfer_creditor_reference);
		// TYPE_NULL stops the soft keyboard from editing the field, so its text changes only
		// through updateView or whatever mListener does after a tap.
		mCreditorReferenceView.setInputType(InputType.TYPE_NULL);
		mCreditorReferenceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The error is cleared first, so the field no longer shows a stale message once
				// the user starts to change it.
				removeError(mCreditorReferenceView);

				mListener.onCreditorReferenceClicked(regularTransfer.getCreditorReference());
			}
		});
	}

	@Override
	protected boolean hasErrors() {
		// Stays null while every check passes; the method's result is just whether it became
		// non-null.
		EditText controlToScrollTo = null;

		// Errors from an earlier run are cleared first, so fields the user has since fixed do not
		// keep their old messages.
		removeAllErrors();

		Frequency frequency = regularTransfer.getFrequency();
		// A frequency alone is not enough; a missing next payment date is reported on the
		// frequency field too.
		if (frequency == null || regularTransfer.getNextPaymentDate() == null) {
			controlToScrollTo = registerError(mFrequencyView.getId(), controlToScrollTo, R.string.payment_agreements_frequency_error);
		}

		if (TextUtils.isEmpty(regularTransfer.getFromAccount())) {
			controlToScrollTo = registerError(mFromAccountView.getId(), controlToScrollTo, R.string.payment_agreements_debitAccountNotDefined_error);
		} else if (isNew() && AccountService.getAccountById(regularTransfer.getFromAccount()) == null) {
			controlToScrollTo = registerError(mFromAccountView.getId(), controlToScrollTo, R.string.payment_agreements_debitAccountCantTransferFrom_error);
		}

		if (regularTransfer.getAmount() == null || regularTransfer.getAmount().getValue() <= 0) {
			controlToScrollTo = registerError(mAmountView.getId(), controlToScrollTo, R.string.payment_agreements_amountTooSmall_error);
		}

		// This check is separate from the one above and needs only a non-null amount, so one
		// amount can register both errors on the same field.
		if (regularTransfer.getAmount() != null && !AbstractService.getSessionHandler().validateAmount(regularTransfer.getAmount().getValue())) {
			controlToScrollTo = registerError(mAmountView.getId(), controlToScrollTo, R.string.payment_agreements_amountTooBig_error);
		}

		final AccountIdFormatter accountIdFormatter = getBankConfiguration().getAccountIdFormatter();
		if (TextUtils.isEmpty(regularTransfer.getToAccount())) {
			controlToScrollTo = registerError(mToAccountView.getId(), controlToScrollTo, R.string.payment_agreements_creditAccountNotDefined_error);
		} else if (regularTransfer.getToAccount().length() < accountIdFormatter.getMinimumAccountNoLength() + accountIdFormatter.getRegNoLength()) {
			controlToScrollTo = registerError(mToAccountView.getId(), controlToScrollTo, R.string.payment_agreements_creditAccountNo_error);
		} else if (regularTransfer.getToAccount().equals(regularTransfer.getFromAccount())) {
			controlToScrollTo = registerError(mToAccountView.getId(), controlToScrollTo, R.string.payment_agreements_sameAccount_error);
		}

		// An empty reference is allowed; otherwise the length must be 4 to 35 inclusive, so 3 or
		// 36 characters fail and 4 or 35 pass.
		if (!TextUtils.isEmpty(regularTransfer.getCreditorReference()) && (regularTransfer.getCreditorReference().length() < 4 || regularTransfer.getCreditorReference().length() > 35)) {
			controlToScrollTo = registerError(mCreditorReferenceView.getId(), controlToScrollTo, R.string.payment_agreements_creditorReference_error);
		}

		// Errors are shown only when at least one check failed.
		if (controlToScrollTo != null) {
			showError(controlToScrollTo);
		}

		return (controlToScrollTo != null);
	}

	@Override
	protected void removeAllErrors() {
		super.removeAllErrors();

		mCreditorReferenceView.setError(null);
		// Focus is cleared along with the error, so no field stays focused after a new validation
		// pass.
		mCreditorReferenceView.clearFocus();
	}
}
