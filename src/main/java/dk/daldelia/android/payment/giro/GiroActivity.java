/*
 * Hosts the new giro payment screen. onCreate adds a GiroWorker with no view and the GiroFragment
 * once each, and looks them up again by tag after recreation. Menu items and results from started
 * screens are passed to the fragment. The worker's callbacks load and keep the creditor list that
 * the creditor dialog receives. Duplicate warnings go through a confirmation dialog whose request
 * code separates pay from outbox, and the outcome callbacks either finish the activity or reset
 * the menu via onFailed.
 */
package dk.daldelia.android.payment.giro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.account.model.CreditorPaymentType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.CreditorDialog;
import dk.daldelia.android.sharedpayment.CreditorListActivity;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.PaymentCallback;

/**
 * A new giro / FI-card payment: hosts {@link GiroFragment}, opens its edit pages, the creditor list
 * and the creditor dialog, and pays or puts the payment in the outbox from the menu.
 */
public class GiroActivity extends AbstractSignActivity implements PaymentCallback, GiroWorker.CallBack, CreditorDialog.Callback {

    /**
     * Intent extra holding the from-account, which onCreate passes to GiroFragment.newInstance.
     */
    private static final String DATA_FROM_ACCOUNT = GiroActivity.class.getName() + ".FromAccount";
    private static final String TAG_GIRO_FRAGMENT = GiroActivity.class.getName() + ".GiroFragment";
    private static final String TAG_GIRO_WORKER = GiroActivity.class.getName() + ".GiroWorker";
    private static final String TAG_CREDITOR_DIALOG = GiroActivity.class.getName() + ".CreditorDialog";
    private static final String TAG_CONFIRM_DIALOG = GiroActivity.class.getName() + ".ConfirmDialog";
    /** The request code AbstractGiroFragment reads the edited giro under */
    static final int REQUEST_CODE_GIRO = 114;
    /**
     * These two codes let questionOk and questionCancelled tell a duplicate pay from a duplicate
     * outbox add; any other code goes to the superclass.
     */
    private static final int REQUEST_CODE_CONFIRM_DUPLICATE_PAY = 117;
    private static final int REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX = 118;

    /**
     * Starts as an empty array, not null, so the creditor dialog gets an array even before the
     * worker has answered; creditorsLoaded replaces it.
     */
    private CreditorListPaymentCard[] creditors = new CreditorListPaymentCard[0];

    /**
     * Which Swedish receiver account types (PlusGiro / Bankgiro) the receiver page offers.
     */
    public interface State {
        boolean isPgEnabled();

        boolean isBgEnabled();
    }

    /**
     * A State in which both receiver account types are off.
     */
    public static class DKState implements State {
        @Override
        public boolean isPgEnabled() {
            return false;
        }

        @Override
        public boolean isBgEnabled() {
            return false;
        }
    }

    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, GiroActivity.class);
    }

    public static Intent getLauncherIntent(Context context, String fromAccount) {
        return getLauncherIntent(context).putExtra(DATA_FROM_ACCOUNT, fromAccount);
    }

    @Override
    protected int getTitleId() {
        return R.string.giro_title;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // No service configuration check blocks this screen.
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    public int getMenuLayout() {
        return R.menu.giro_menu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag lookups keep a recreated activity from adding a second worker or fragment,
        // because the fragment manager restores the existing ones.
        if (getSupportFragmentManager().findFragmentByTag(TAG_GIRO_WORKER) == null) {
            getSupportFragmentManager().beginTransaction().add(new GiroWorker(), TAG_GIRO_WORKER).commit();
        }
        if (getGiroFragment() == null) {
            getSupportFragmentManager().beginTransaction().add(getMainContentFrameResourceId(),
                    GiroFragment.newInstance(getIntent().getStringExtra(DATA_FROM_ACCOUNT)), TAG_GIRO_FRAGMENT).commit();
        }
    }

    private GiroFragment getGiroFragment() {
        return (GiroFragment) getSupportFragmentManager().findFragmentByTag(TAG_GIRO_FRAGMENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_payment_creditor) {
            startActivityForResult(CreditorListActivity.getLauncherIntent(this, CreditorPaymentType.PAYMENTCARD),
                    AbstractGiroFragment.REQUEST_CREDITOR);
        } else if (id == R.id.action_pay) {
            getGiroFragment().pay();
        } else if (id == R.id.action_outbox) {
            getGiroFragment().startAddToOutbox();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data under these two codes reach the fragment;
        // cancelled screens and other codes stop at the superclass.
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment reads the chosen creditor or the edited giro from data.
        if ((requestCode == AbstractGiroFragment.REQUEST_CREDITOR || requestCode == REQUEST_CODE_GIRO)
                && resultCode == RESULT_OK && data != null) {
            getGiroFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public OutboxDetailsPaymentCard getGiroDetails(Object id) {
        // The fragment holds the new payment itself.
        return null;
    }

    @Override
    public void hasInvoice(Object id) {
        // A new giro has no invoice.
    }

    @Override
    public void onEditGiro(PaymentCard payment, Enum<?> actionType) {
        // The action type must be a GiroPage because of this cast. The edited giro comes back
        // under REQUEST_CODE_GIRO to onActivityResult.
        startActivityForResult(GiroEditActivity.newInstance(this, payment, (GiroPage) actionType), REQUEST_CODE_GIRO);
    }

    @Override
    public void onEditCreditor(long creditorId, long paymentId, String alias, boolean activate) {
        // Passes the creditor array held here, which is still empty if the worker has not loaded
        // it yet.
        CreditorDialog.getInstance(creditorId, paymentId, alias, creditors, activate)
                .show(getSupportFragmentManager(), TAG_CREDITOR_DIALOG);
    }

    @Override
    public void onSaveCreditor(long creditorId, long paymentId, String alias) {
        // Saving opens the same dialog as editing, with activate set to true.
        onEditCreditor(creditorId, paymentId, alias, true);
    }

    @Override
    public void creditorPaymentSelected(long creditorId, long paymentId, String creditorName) {
        getGiroFragment().creditorChosen(creditorId, paymentId, creditorName);
    }

    @Override
    public void creditorPaymentCancelled() {
        getGiroFragment().creditorCancelled();
    }

    /**
     * The worker calls this when it is ready. The lookup needs the worker that onCreate added
     * under TAG_GIRO_WORKER.
     */
    @Override
    public void giroWorkerReady() {
        ((GiroWorker) getSupportFragmentManager().findFragmentByTag(TAG_GIRO_WORKER)).loadCreditors(CreditorPaymentType.PAYMENTCARD);
    }

    @Override
    public void creditorsLoaded(CreditorListPaymentCard[] accounts) {
        // A null answer becomes an empty array, so the field is never null.
        creditors = accounts == null ? new CreditorListPaymentCard[0] : accounts;
    }

    @Override
    public void onCreditorsDone() {
    }

    @Override
    public void duplicateConfirmationNeeded(String confirmationText, boolean isOutbox) {
        // The dialog answers through questionOk or questionCancelled with the request code chosen
        // here.
        GenericDialog.newConfirmationWithStringInstance(getString(R.string.payment_duplicateConfirmationNeeded_warning_title),
                confirmationText, isOutbox ? REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX : REQUEST_CODE_CONFIRM_DUPLICATE_PAY)
                .show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
    }

    @Override
    public void questionOk(int requestCode) {
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_PAY) {
            getGiroFragment().duplicateConfirmedPay();
        } else if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX) {
            getGiroFragment().duplicateConfirmed();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    public void questionCancelled(int requestCode) {
        if (requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_PAY || requestCode == REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX) {
            // Cancelling re-enables the menu through onFailed before the fragment is told.
            onFailed();
            getGiroFragment().duplicateConfirmationCancelled();
        } else {
            super.questionCancelled(requestCode);
        }
    }

    @Override
    public void onPaymentOrTransferToOutboxSucceeded(int descriptionResourceId) {
        // Paid or added to the outbox: the message is shown and the screen closes.
        DefaultToast.createText(this, descriptionResourceId, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The fragment has shown the receipt and reset itself to a new blank giro.
     */
    @Override
    public void onPaymentOrTransferFromOutboxSucceeded() {
        // Only the menu needs resetting, so the failure steps are reused and the screen stays
        // open.
        onFailed();
    }

    @Override
    public void onDeletionFromOutboxSucceeded() {
        finish();
    }

    @Override
    public void onFailed() {
        // Undoes the busy menu state by hiding the menu spinner and enabling the items again.
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }
}
