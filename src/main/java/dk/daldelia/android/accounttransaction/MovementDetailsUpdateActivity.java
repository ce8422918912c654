/*
 * Hosts the screen that renames an account movement and returns the outcome to whoever started it
 * for a result. It adds a single MovementDetailsUpdateFragment under a fixed tag. On recreation
 * the fragment is found again by that tag, so no duplicate is added. The fragment reports back
 * through its Callback. A save shows a toast and returns RESULT_OK with the new transaction and
 * details as extras; a cancel returns RESULT_CANCELED. The wizard navigation callbacks describe a
 * single page and otherwise do nothing.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.accounttransaction.model.TransactionDetails;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.wizard.AbstractTextFragment;
import dk.daldelia.android.wizard.OnNavigationListener;

public class MovementDetailsUpdateActivity extends AbstractTaskActivity implements
		OnNavigationListener, MovementDetailsUpdateFragment.Callback {

	/**
	 * Request code that callers pass to startActivityForResult to recognise this screen's result.
	 */
	public static final int REQUEST_CODE_MOVEMENTDETAILS_UPDATE = 443;
	/**
	 * Result extra that holds the updated transaction on RESULT_OK.
	 */
	public static final String DATA_NEW_TRANSACTION = MovementDetailsUpdateActivity.class.getName()
			+ "DATA_NEW_TRANSACTION";
	/**
	 * Result extra that holds the updated details, which may be null if the service returned none.
	 */
	public static final String DATA_NEW_TRANSACTION_DETAILS = MovementDetailsUpdateActivity.class.getName()
			+ "DATA_NEW_TRANSACTION_DETAILS";
	
	private static final String TAG_TRANSFERMESSAGE_FRAGMENT = MovementDetailsUpdateActivity.class.getName() + "TAG_TRANSFERMESSAGE_FRAGMENT";

	private static final String DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION = MovementDetailsUpdateActivity.class.getName() + "DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION";
	
	private MovementDetailsUpdateFragment fragment;
	private TransactionDetails transaction;

	/**
	 * A null transaction is left out of the intent, but onCreate then has nothing to pass to the
	 * fragment, which reads the transaction's texts; callers must supply one.
	 */
	static Intent getLauncherIntent(Context context, TransactionDetails transaction) {
		Intent intent = new Intent(context, MovementDetailsUpdateActivity.class);
		if (transaction != null) {
			intent.putExtra(DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION, transaction);
		}
		return intent;

	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment, so it is reused
		// and not added twice.
		fragment = (MovementDetailsUpdateFragment) fragmentManager.findFragmentByTag(
				TAG_TRANSFERMESSAGE_FRAGMENT);

		// Read on every create, although only a newly created fragment uses it.
		this.transaction = (TransactionDetails) getIntent().getExtras().getSerializable(
				DATA_MOVEMENTDETAILS_UPDATE_TRANSACTION);

		if (fragment == null) {
			fragment = MovementDetailsUpdateFragment.newInstance(transaction);

			fragmentManager
					.beginTransaction()
					.add(getMainContentFrameResourceId(), fragment, TAG_TRANSFERMESSAGE_FRAGMENT)
					.commit();
		}
	}
	
	@Override
	protected boolean showActionbarUp() {
		return false;
	}

	@Override
	protected int getTitleId() {
		return R.string.account_movementDetails_edit_title;
	}
	
	@Override
	public void onTextChanged(final AbstractTextFragment stepFragment, final String message,
			final boolean state) {}

	@Override
	public void onTextSelected(AbstractTextFragment stepFragment, String message, boolean state) {}

	/**
	 * The editor is a single page, so it is both the first page and the last page.
	 */
	@Override
	public boolean isFirstPage(final Fragment stepFragment) {
		return true;
	}

	@Override
	public void onEditDoneOrNext() {}

	@Override
	public boolean isLastPage(final Fragment stepFragment) {
		return true;
	}

	@Override
	public void onEditNext() {}

	@Override
	public void onTransactionUpdated(final TransactionImpl newTransaction,
			TransactionDetailsImpl updatedTransactionDetails) {
		// The result is set before finish() so that the caller receives it.
		DefaultToast
				.showShortToast(getString(R.string.account_movementDetails_updateSaved_label));
		final Intent intent = new Intent();
		intent.putExtra(DATA_NEW_TRANSACTION, newTransaction);
		intent.putExtra(DATA_NEW_TRANSACTION_DETAILS, updatedTransactionDetails);
		setResult(RESULT_OK, intent);
		finish();

	}

	@Override
	public void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected boolean isSecure() {
		return true;
	}
	
    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }
}
