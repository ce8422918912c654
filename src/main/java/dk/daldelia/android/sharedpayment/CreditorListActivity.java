/*
 * Hosts a CreditorListFragment for the creditor payment type carried by the launching intent, and
 * returns the chosen payment to the caller as a result extra. The fragment reports selections and
 * deletion requests through its Callback. The activity shows a confirmation dialog and, in
 * questionOk, forwards a confirmed deletion back to the fragment.
 */
package dk.daldelia.android.sharedpayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class CreditorListActivity extends AbstractTaskActivity implements CreditorListFragment.Callback {

    /**
     * Marks the deletion confirmation in questionOk; other ids go to the superclass.
     */
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE = 888;

    private static final String TAG_CREDITOR_LIST_FRAGMENT = CreditorListActivity.class.getName()
            + "TAG_CREDITOR_LIST_FRAGMENT";

    public static final String DATA_CREDITOR = CreditorListActivity.class.getName()
            + "DATA_CREDITOR";

    CreditorListFragment fragment;
    
    /**
     * The payment type is written into the intent here and read back with getFrom in onCreate.
     */
    public static Intent getLauncherIntent(Context context, CreditorPaymentType paymentType) {
        Intent result = new Intent(context, CreditorListActivity.class);
        paymentType.addTo(result);
        return result;
    }

    /**
     * Reads the DATA_CREDITOR extra set by onCreditorSelected, through an unchecked cast.
     */
    public static CreditorPayment<PaymentResourceCreditorAccount> getPayment(Intent data) {
        return (CreditorPayment<PaymentResourceCreditorAccount>) data.getSerializableExtra(DATA_CREDITOR);
    }
    
    @Override
    protected int getTitleId() {
        return R.string.creditors_title;
    }
    
    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment already exists under its tag, so it is reused instead of
        // adding a duplicate.
        fragment = (CreditorListFragment) fragmentManager.findFragmentByTag(TAG_CREDITOR_LIST_FRAGMENT);
        if (fragment == null) {
            fragment = CreditorListFragment.newInstance(CreditorPaymentType.getFrom(getIntent()));
            fragmentManager.beginTransaction().add(
                getMainContentFrameResourceId(), fragment, TAG_CREDITOR_LIST_FRAGMENT).commit();
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        return true;
    }

    /**
     * Returns the selection as RESULT_OK and closes the activity.
     */
    @Override
    public void onCreditorSelected(CreditorPayment<?> payment) {
        Intent result = new Intent();
        result.putExtra(DATA_CREDITOR, payment);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment handles Back first; default handling runs only when it returns false.
        if (fragment != null && !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onShowConfirmDeletionDialog() {
        showConfirmationDialog(R.string.sharedPayment_creditor_confirmDeletion_title,
                R.string.sharedPayment_creditor_confirmDeletion_label, DATA_CONFIRMATION_DIALOG_REQUEST_CODE);
    }
    
    /**
     * Only the deletion confirmation goes to the fragment; other ids go to the superclass.
     */
    @Override
    public void questionOk(int id) {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE == id) {
            fragment.deleteConfirmed();
        } else {
            super.questionOk(id);
        }
    }
}
