/*
 * Screen listing the payments in the outbox. onCreate reads a State from the shared payment
 * configuration and attaches one OutboxFragment, reusing it after recreation; the fragment reports
 * selections and deletion requests through its Callback. A selection opens a details screen chosen
 * by the State, and a result carrying data reloads the list. Deletion first shows a confirmation
 * dialog, and its OK answer, matched by request code, tells the fragment to delete.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

/**
 * Controller for overview of payments in the outbox.
 */
public class OutboxActivity extends AbstractSignActivity implements Refreshable, OutboxFragment.Callback, GenericDialog.Callback {

    /**
     * Built from the class name, so the fragment can be found again after recreation.
     */
    private static final String TAG_OUTBOX_FRAGMENT = OutboxActivity.class.getName() + ".TAG_OUTBOX_FRAGMENT";
    /**
     * Marks the deletion dialog in questionOk; other codes go to the superclass.
     */
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE = 868;
    private OutboxFragment fragment;
    /**
     * Set in onCreate from configuration; it decides which details screen opens.
     */
    private State state;

    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, OutboxActivity.class);
    }

    @Override
    protected int getTitleId() {
        return R.string.outbox_title;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getOutboxState();

        FragmentManager manager = this.getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under its tag, so
        // looking it up first avoids adding a second copy and keeps the field on the live
        // instance.
        final Fragment fr = manager.findFragmentByTag(TAG_OUTBOX_FRAGMENT);
        if (fr == null) {
            fragment = OutboxFragment.newInstance();
            manager.beginTransaction().add(getMainContentFrameResourceId(), fragment, TAG_OUTBOX_FRAGMENT).commit();
        } else {
            fragment = (OutboxFragment) fr;
        }
    }

    @Override
    public void refresh() {
        // To refresh, reload the list of outbox items
        fragment.getOutbox();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Details are started with request code 0; any result that returns an Intent, whatever its
        // codes, reloads the list, while a null Intent leaves it as is.
        if (data != null) {
            refresh();
        }
    }

    @Override
    public void detailsSelected(final OutboxPaymentListItem[] payments, final Object param) {
        Intent intent = state.getDetailsIntent(this, payments, param);
        startActivityForResult(intent, 0);
    }

    @Override
    protected boolean showActionbarUp() { return true; }

    @Override
    protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        // The screen is offered only when the service configuration enables the outbox.
        return serviceConfiguration.isOutbox();
    }

    @Override
    public void onShowConfirmDeletionDialog() {
        showConfirmationDialog(R.string.outbox_confirmDeletion_title,
                R.string.outbox_confirmDeletion_label, DATA_CONFIRMATION_DIALOG_REQUEST_CODE);
    }

    @Override
    public void questionOk(int requestCode) {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE == requestCode) {
            fragment.deleteConfirmed();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    /**
     * Chosen by configuration: which details screen to open and whether invoices are included;
     * every implementation here returns false, and this class never reads it.
     */
    public static interface State {
        Intent getDetailsIntent(final Context context, final OutboxPaymentListItem[] payments, final Object param);

        boolean includeInvoices();
    }

    public static class NOState implements State {

        @Override
        public Intent getDetailsIntent(final Context context, final OutboxPaymentListItem[] payments, final Object param) {
            return OutboxDetailsActivityNO.getLauncherIntent(context, payments, param);
        }

        @Override
        public boolean includeInvoices() {
            return false;
        }
    }

    /**
     * Opens the same OutboxDetailsActivityDK screen as DKState.
     */
    public static class SEState implements State {

        @Override
        public Intent getDetailsIntent(final Context context, final OutboxPaymentListItem[] payments, final Object param) {
            return OutboxDetailsActivityDK.getLauncherIntent(context, payments, param);
        }

        @Override
        public boolean includeInvoices() {
            return false;
        }
    }

    public static class DKState implements State {

        @Override
        public Intent getDetailsIntent(final Context context, final OutboxPaymentListItem[] payments, final Object param) {
            return OutboxDetailsActivityDK.getLauncherIntent(context, payments, param);
        }

        @Override
        public boolean includeInvoices() {
            return false;
        }
    }

    /**
     * Left empty, so update notices do nothing here; the list reloads only through refresh.
     */
    @Override
    public void updateOccured() {
    }
}
