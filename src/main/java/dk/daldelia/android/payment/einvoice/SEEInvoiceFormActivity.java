/*
 * Hosts an eInvoice form fragment and puts one input fragment at a time (account, amount or note)
 * over it. Each input's result is written into the loaded eInvoice details, which are then pushed
 * back to the form. The intent carries the eInvoice that seeds the form fragment, and the form
 * later hands over full details through onDetailsLoaded. The amount, account, text and date
 * handlers dereference mEInvoiceDetails, so they must not run before that. After recreation,
 * fragments are found again by tag and the details come back from the saved Bundle.
 */
package dk.daldelia.android.payment.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoice;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.sharedpayment.form.AbstractFormInputFragment;
import dk.daldelia.android.sharedpayment.form.AmountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.FromAccountFormInputFragment;
import dk.daldelia.android.sharedpayment.form.TextFormInputFragment;

import org.joda.time.LocalDate;

/**
 * Activity for displaying (or editing) the controllable info for an eInvoice.
 */
public class SEEInvoiceFormActivity extends AbstractSEEInvoiceActivity
	implements
	SEEInvoiceFormFragment.Callback,
	FromAccountFormInputFragment.Callback,
	AmountFormInputFragment.Callback,
	TextFormInputFragment.Callback {

	/**
	 * Extra key for the eInvoice passed by getLauncherIntent. onCreate reads it only when no form
	 * fragment exists yet.
	 */
	private static final String DATA_EINVOICE =
		SEEInvoiceFormActivity.class.getName() + "DATA_EINVOICE";

	// eInvoice details loaded separately; i.e. stored for orientation changes.
	private EInvoiceSE mEInvoiceDetails;
	private static final String DATA_EINVOICE_DETAILS =
		SEEInvoiceFormActivity.class.getName() + "DATA_EINVOICE_DETAILS";

	// Fragment holding edit form; declared for access across orientation changes.
	private SEEInvoiceFormFragment mEInvoiceFormFragment;
	private static final String TAG_EINVOICE_FRAGMENT =
		SEEInvoiceFormActivity.class.getName() + "TAG_EINVOICE_FRAGMENT";

	// For storing fragment instances temporarily(!) over orientation changes.
	private static final String TAG_ACTIVE_FRAGMENT =
		SEEInvoiceFormActivity.class.getName() + "TAG_ACTIVE_FRAGMENT";

	/**
	 * @param context A management context.
	 * @param einvoice The eInvoice to display.
	 * @return An Activity launch intent.
	 */
	public static Intent getLauncherIntent(Context context, EInvoice einvoice) {
		Intent intent = new Intent(context, SEEInvoiceFormActivity.class);
		// The eInvoice goes in as a Serializable extra, and onCreate casts it back to EInvoice.
		intent.putExtra(DATA_EINVOICE, einvoice);
		return intent;
	}

	/**
	 * Recovers the form fragment and any active input fragment, restores the eInvoice details
	 * from the saved instance state and, on first load, creates the form fragment from the
	 * eInvoice supplied in the Intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Try to recover form fragment from memory
		mEInvoiceFormFragment = (SEEInvoiceFormFragment)
			getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT);
		AbstractFormInputFragment activeFragment =
			(AbstractFormInputFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
		// After recreation, the subtitle is set again from whichever input fragment the fragment
		// manager restored.
		if (activeFragment != null) {
			getSupportActionBar().setSubtitle(activeFragment.getTitle());
		}

		if (savedInstanceState != null) {
			// Restores details loaded before recreation. On first launch this stays null until
			// onDetailsLoaded runs.
			mEInvoiceDetails = (EInvoiceSE) savedInstanceState.getSerializable(DATA_EINVOICE_DETAILS);
		}

		// On a restore the manager brings back the tagged form fragment, so one is added only when
		// none was found; this avoids stacking a second copy in the content frame.
		if (mEInvoiceFormFragment == null) {
			if (getIntent().getSerializableExtra(DATA_EINVOICE) != null) {
				mEInvoiceFormFragment =
					SEEInvoiceFormFragment.newInstance((EInvoice) getIntent().getSerializableExtra(DATA_EINVOICE));
			}
			getSupportFragmentManager()
				.beginTransaction()
				.add(getMainContentFrameResourceId(), mEInvoiceFormFragment, TAG_EINVOICE_FRAGMENT)
				.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the details, which may be null, so onCreate can restore them after recreation.
		outState.putSerializable(DATA_EINVOICE_DETAILS, mEInvoiceDetails);
	}

	// *************************************************************** //
	//                         GUI EVENTS                              //
	// *************************************************************** //

	// Overriding super class method. This should be implemented by subclasses that target the
	// successError interface.
	@Override
	public void errorDismissed(int requestCode, int errorCode) {
		// Only the details request code finishes the activity; other errors leave it open.
		if (requestCode == SEEInvoiceFormFragment.TAG_EINVOICE_GET_DETAILS) {
			finish();
		}
	}

	// *************************************************************** //
	//                   SEEInvoiceFormFragment EVENTS                //
	// *************************************************************** //

	@Override
	public void onDetailsLoaded(EInvoiceSE eInvoice) {
		// These details become the edit target for every later input event, and the form is
		// redrawn with them at once.
		mEInvoiceDetails = eInvoice;
		refreshFormFragment();
	}

	@Override
	public void onAccountClicked(AccountImpl account) {
		// A null account is passed to the account picker as an empty id.
		applyFragment(FromAccountFormInputFragment.newInstance(account == null ? "" : account.getId()));
	}

	@Override
	public void onAmountClicked(Amount amount) {
		// Needs mEInvoiceDetails to be set already, because it looks up the account from the
		// debtor resource id.
		applyFragment(
			AmountFormInputFragment.newInstance(
				amount.getValue(),
				AccountService.getAccountById(mEInvoiceDetails.getDebtorResource().getId()),
				true));
	}

	@Override
	public void onNoteClicked(String note) {
		// The note input reports back through onTextSet, which stores the text as the debtor
		// resource message.
		applyFragment(
			TextFormInputFragment.newInstance(
				note, getString(R.string.form_text_placeholder), 30, true, null));
	}

	// *************************************************************** //
	//             From FormInputFragment EVENTS                       //
	// *************************************************************** //

	@Override
	public void onFromAccountSelected(AccountImpl account) {
		// Only the debtor resource id is changed; the account object itself isn't kept.
		mEInvoiceDetails.getDebtorResource().setId(account.getId());
		closeActiveFragment();
		refreshFormFragment();
	}

	@Override
	public void onDefaultAccountSet(String id) {
		// Unlike onFromAccountSelected, this leaves any active input fragment open.
		mEInvoiceDetails.getDebtorResource().setId(id);
		refreshFormFragment();
	}

	@Override
	public void onAmountSet(long amount, boolean valid) {
		mEInvoiceDetails.setAmount(new Amount(amount));
		closeActiveFragment();
		refreshFormFragment();
	}

	@Override
	public void onDateSelected(LocalDate date) {
		// A date change only redraws the form; no input fragment is closed.
		mEInvoiceDetails.setPaymentDate(date);
		refreshFormFragment();
	}

	@Override
	public void onTextSet(String text, String requestId) {
		mEInvoiceDetails.getDebtorResource().setMessage(text);
		closeActiveFragment();
		refreshFormFragment();
	}

	// *************************************************************** //
	//                   Own form input fragment handling              //
	// *************************************************************** //

	private void applyFragment(AbstractFormInputFragment fragment) {
		// The form is hidden, not removed, so it keeps its state while the input fragment sits in
		// the same content frame under TAG_ACTIVE_FRAGMENT.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(mEInvoiceFormFragment);
		transaction.add(getMainContentFrameResourceId(), fragment, TAG_ACTIVE_FRAGMENT);
		transaction.commit();

		getSupportActionBar().setSubtitle(fragment.getTitle());
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
		// Back leaves the activity unless the tagged input fragment is also among the manager's
		// current fragments. In that case the input fragment is removed and the form is shown
		// again instead.
		if (fragment == null ||
			!getSupportFragmentManager().getFragments().contains(fragment)) {
			super.onBackPressed();
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(fragment);
			transaction.show(mEInvoiceFormFragment);
			transaction.commit();
			getSupportActionBar().setSubtitle("");
		}
	}

	private void closeActiveFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ACTIVE_FRAGMENT);
		// Uses the same check as onBackPressed, so a call with no active input fragment does
		// nothing and leaves the subtitle as it is.
		if (fragment != null &&
			getSupportFragmentManager().getFragments().contains(fragment)) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(fragment);
			transaction.show(mEInvoiceFormFragment);
			transaction.commit();
			getSupportActionBar().setSubtitle("");
		}
	}

	/**
	 * Looks the form up by tag instead of using mEInvoiceFormFragment, so it reaches the instance
	 * the manager holds now.
	 */
	private void refreshFormFragment() {
		((SEEInvoiceFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_EINVOICE_FRAGMENT))
			.updateView(mEInvoiceDetails);
	}

	@Override
	public void onEInvoicePaid() {
		DefaultToast.showLongToast(getString(R.string.einvoice_paid_confirmation_label));
		// Returns RESULT_OK to the launching activity with an empty intent carrying no extras.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onCancelled() {
		// Cancelling an input returns to the form without changing the details or redrawing it.
		closeActiveFragment();
	}
}
