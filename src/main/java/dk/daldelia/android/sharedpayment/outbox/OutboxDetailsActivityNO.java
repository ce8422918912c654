/*
 * Shows outbox payments as swipeable detail pages, one fragment per payment, and keeps the
 * action-bar menu and pager swiping in step with whether the visible page is being edited. The
 * launcher intent carries the whole payment array and the selected payment. onCreate restores the
 * selection and menu state, builds the adapter, moves to the selected page and adds the worker
 * fragment, or finds it again after recreation. Deleting goes through the worker, whose onDeleted
 * callback finishes with RESULT_OK. Edit results and duplicate-payment dialog answers are routed
 * back to the fragment of the current page. updateMenu relies on the menu item fields that
 * onCreateOptionsMenu sets.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

/**
 * View containing details for Payment at outbox
 */
public class OutboxDetailsActivityNO extends AbstractSignActivity
        implements
        KidCallback, OutboxWorker.Callback {

    /**
     * Request code for the payment edit activity; onActivityResult passes its result on to the
     * current page's fragment.
     */
    public static final int REQUEST_CODE_PAYMENT = 42;
    /**
     * Request code given to the duplicate confirmation dialog and matched again in questionOk and
     * questionCancelled.
     */
    public static final int REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG = 43;
    /**
     * Each key is prefixed with the class name so it cannot clash with other extras or saved-state
     * entries that use the same short name.
     */
    private static final String TAG_CONFIRM_DIALOG = OutboxDetailsActivityNO.class
            .getName()
            + "ConfirmDialogTag";
    /**
     * Holds the full payment array; it is read only from the intent, even after recreation,
     * because onSaveInstanceState does not store it.
     */
    private static final String DATA_PAYMENTS = OutboxDetailsActivityNO.class
            .getName()
            + "DATA_PAYMENTS";
    /**
     * Holds the selected payment; the intent supplies it first, and the saved bundle supplies it
     * after recreation.
     */
    private static final String DATA_PAYMENT = OutboxDetailsActivityNO.class
            .getName()
            + "DATA_PAYMENT";
    private static final String DATA_MENU_STATE = OutboxDetailsActivityNO.class
            .getName()
            + "DATA_MENU_STATE";
    /**
     * Lets the worker fragment be looked up again by tag once the fragment manager has restored
     * it.
     */
    private static final String TAG_WORKER = OutboxDetailsActivityNO.class.getName()
            + "TAG_WORKER";

    /**
     * Picks the selected payment by comparing entity keys with equals, and the first match wins
     * because of the break. If nothing matches, DATA_PAYMENT is absent, selectedPayment ends up
     * null and the pager opens on page 0.
     */
    public static Intent getLauncherIntent(Context context, OutboxPaymentListItem[] payments,
            Object selectedPaymentKey) {
        Intent intent = new Intent(context, OutboxDetailsActivityNO.class);
        intent.putExtra(DATA_PAYMENTS, payments);

        for (OutboxPaymentListItem payment : payments) {
            if (payment.getEntityKey().equals(selectedPaymentKey)) {
                intent.putExtra(DATA_PAYMENT, payment);
                break;
            }
        }

        return intent;
    }

    /**
     * Menu buttons states
     */
    private enum MenuState {
        /**
         * DEFAULT shows edit and pay, hides cancel and update, and allows swiping. EDIT is the
         * exact opposite and locks the pager, so the page being edited stays on screen.
         */
        DEFAULT(true, true, false, false, true), EDIT(false, false, true, true, false);

        private boolean editMenuVisible;
        private boolean payMenuVisible;
        private boolean cancelMenuVisible;
        private boolean updateMenVisible;
        private boolean isScrollable;

        MenuState(boolean editMenuVisible, boolean payMenuVisible, boolean cancelMenuVisible,
                boolean updateMenuVisible, boolean isScrollable) {
            this.editMenuVisible = editMenuVisible;
            this.payMenuVisible = payMenuVisible;
            this.cancelMenuVisible = cancelMenuVisible;
            this.updateMenVisible = updateMenuVisible;
            this.isScrollable = isScrollable;
        }
    }

    /**
     * Follows the visible page through the page-change listener; delete and saved state both use
     * it.
     */
    private OutboxPaymentListItem selectedPayment;
    private DetailsAdapter adapter;
    /**
     * Saved and restored, so a recreated activity comes back in the same menu state.
     */
    private MenuState menuState = MenuState.DEFAULT;
    private MenuItem payMenu;
    private MenuItem editMenu;
    private MenuItem cancelMenu;
    private MenuItem updateMenu;
    private OutboxWorker worker;

    @Override
    protected int getTitleId() {
        return R.string.outbox_title;
    }

    @Override
    public int getMenuLayout() {
        return R.menu.outbox_details_menu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // MenuState is an enum, so it survives the Bundle as a Serializable.
            selectedPayment = (OutboxPaymentListItem)savedInstanceState.getSerializable(DATA_PAYMENT);
            menuState = (MenuState)savedInstanceState.getSerializable(DATA_MENU_STATE);
        } else {
            selectedPayment = (OutboxPaymentListItem)getIntent().getSerializableExtra(DATA_PAYMENT);
        }

        OutboxPaymentListItem[] payments = MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_PAYMENTS), OutboxPaymentListItem.class);
        adapter = new DetailsAdapter(payments);
        ViewPager viewPager = getViewPager();
        viewPager.setAdapter(adapter);
        getLinePageIndicator().setViewPager(viewPager);
        // Example: with keys A, B, C and B selected, getSelectedIndex returns 1. The page is set
        // before the listener is attached, and selectedPayment already holds the right value.
        viewPager.setCurrentItem(adapter.getSelectedIndex(selectedPayment));
        // Keeps selectedPayment pointing at the visible payment as the user swipes, so delete acts
        // on the page being viewed.
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedPayment = adapter.payments[position];
            }
        });

        // Only a fresh start adds the worker. On recreation the fragment manager has already
        // restored it, so adding it again would create a second worker.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(worker = new OutboxWorker(), TAG_WORKER).commit();
        } else {
            // The worker fragment is restored by the fragment manager
            worker = (OutboxWorker)getSupportFragmentManager().findFragmentByTag(TAG_WORKER);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_PAYMENT, selectedPayment);
        outState.putSerializable(DATA_MENU_STATE, menuState);
    }


    @Override
    protected AbstractTaskActivity.PagerType getPagerType() {
        return AbstractTaskActivity.PagerType.LineIndicator;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        editMenu = menu.findItem(R.id.action_edit);
        updateMenu = menu.findItem(R.id.action_update);
        cancelMenu = menu.findItem(R.id.action_cancel);
        payMenu = menu.findItem(R.id.action_confirm);

        // Applies the stored state, which can be EDIT after recreation, to the newly inflated
        // items.
        updateMenu(menuState);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true only for delete. The other branches return false even when they
        // have handled the item.
        boolean showProgressIndicator = false;

        if (item.getItemId() == android.R.id.home) {
            super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_edit) {
            updateMenu(MenuState.EDIT);
        } else if (item.getItemId() != R.id.action_update) {
            updateMenu(MenuState.DEFAULT);
            if (item.getItemId() == R.id.action_delete) {
                showProgressIndicator = true;
                // The progress indicator is shown before the asynchronous delete; the outcome
                // arrives through onDeleted or onFailed.
                showProgressIndicator();
                worker.delete(selectedPayment);
            }
        }

        return showProgressIndicator;
    }

    @Override
    public void onBackPressed() {
        // The current page gets the back press first. If it consumes it, only the menu returns to
        // DEFAULT and the activity stays open; otherwise normal back handling runs.
        final AbstractKidOutboxFragment fragment = adapter.getRegisteredFragment(getViewPager().getCurrentItem());
        if (fragment.handleOnBackPressed()) {
            updateMenu(MenuState.DEFAULT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Updates the menu based on the given state
     *
     * @param state The menu state
     */
    private void updateMenu(MenuState state) {
        // Recorded so that onSaveInstanceState and onCreateOptionsMenu can reapply the same state
        // later.
        menuState = state;
        editMenu.setVisible(state.editMenuVisible);
        payMenu.setVisible(state.payMenuVisible);
        cancelMenu.setVisible(state.cancelMenuVisible);
        updateMenu.setVisible(state.updateMenVisible);
        getViewPager().setScrollable(state.isScrollable);
    }

    @Override
    public void onEditPayment(OutboxDetailsPaymentCard payment, Enum<?> focusField) {
        // The shared configuration builds the edit intent and passes focusField on to it. The
        // activity starts it, so the result comes back here and not to the fragment.
        Intent paymentIntent = SharedPaymentConfigurationProvider
                .getSharedPaymentConfiguration()
                .getPaymentEditActivity(this, payment, focusField);
        startActivityForResult(paymentIntent, REQUEST_CODE_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the visible page's fragment, which would not otherwise receive
        // it because the activity started the edit.
        final AbstractKidOutboxFragment fragment = adapter.getRegisteredFragment(getViewPager().getCurrentItem());
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isOutbox();
    }

    @Override
    public void onPaymentOrTransferFromOutboxSucceeded() {

    }

    @Override
    public void onPaymentOrTransferToOutboxSucceeded(int descriptionResourceId) {
        // Shows the confirmation message, resets the menu, reports RESULT_OK to the caller and
        // closes.
        DefaultToast.makeText(this, descriptionResourceId, Toast.LENGTH_LONG).show();
        updateMenu(MenuState.DEFAULT);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onDeleted() {
        // A delete done through the worker ends the same way as a successful outbox deletion.
        onDeletionFromOutboxSucceeded();
    }

    @Override
    public void onPaymentSucceeded() {
        // Not used
    }

    @Override
    public void onDeletionFromOutboxSucceeded() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onEditCreditor(long customerId, long creditorId, String creditorName, boolean editingKid) {
        // Not used
    }

    @Override
    public void onSaveCreditor(long id, long creditorId, String unformattedKid) {
        // Not used
    }

    @Override
    public void duplicateConfirmationNeeded(String confirmationText, boolean isOutbox) {
        // The answer to the dialog comes back through questionOk or questionCancelled, matched by
        // REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG.
        GenericDialog.newConfirmationWithStringInstance(getString(R.string.payment_duplicateConfirmationNeeded_warning_title),
                confirmationText,
                REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG).show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
    }

    @Override
    public void onMessageToReceiverNotFilled(int requestCode, int dialogTextId) {
        // not used
    }

    @Override
    public void questionOk(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG:
                // The current page's fragment is told to go on with the duplicate payment.
                adapter.getPaymentFragment().duplicateConfirmed();
                break;
            default:
                super.questionOk(requestCode);
                break;
        }
    }

    @Override
    public void questionCancelled(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_CONFIRM_DUPLICATE_OUTBOX_DIALOG:
                // Hides the progress indicator and turns the menu items back on before the
                // fragment hears of the cancellation, so the user can act again.
                hideMenuProgressIndicator();
                enableMenuItems(true);
                adapter.getPaymentFragment().duplicateConfirmationCancelled();
                break;
            default:
                super.questionCancelled(requestCode);
                break;
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * The ViewPagerAdapter used in the top view
     */
    private class DetailsAdapter extends MobilbankFragmentStatePagerAdapter<AbstractKidOutboxFragment> {
        private OutboxPaymentListItem[] payments;

        /**
         * Constructor
         *
         * @param payments The payments to show info for
         */
        public DetailsAdapter(OutboxPaymentListItem[] payments) {
            // Uses the activity's support fragment manager, the same one that holds the worker and
            // the dialog.
            super(getSupportFragmentManager());
            this.payments = payments;
        }

        @Override
        public AbstractKidOutboxFragment getItem(int position) {
            // The shared configuration chooses which fragment is built for each payment.
            return SharedPaymentConfigurationProvider
                    .getSharedPaymentConfiguration()
                    .getKidOutboxFragment(payments[position]);
        }

        @Override
        public int getCount() {
            // A null array gives an empty pager instead of an exception.
            return payments == null ? 0 : payments.length;
        }

        /**
         * Returns the position of the given payment, or 0 if it is not found
         *
         * @return the position of the given payment
         */
        private int getSelectedIndex(OutboxPaymentListItem outboxPayment) {
            // Throws if the adapter was built without payments, unlike getCount, which treats null
            // as zero pages.
            if (payments == null) {
                throw new IllegalStateException("Transfers has not been initialized yet");
            }

            if (outboxPayment == null) {
                return 0;
            }

            for (int i = 0; i < payments.length; i++) {
                // Compares entity keys rather than object identity, so a payment restored from a
                // Bundle still finds its page.
                if (payments[i].getEntityKey().equals(outboxPayment.getEntityKey()))
                    return i;
            }
            return 0;
        }

        OutboxActionInterface getPaymentFragment() {
            // Casts the fragment on the current pager page to OutboxActionInterface for the
            // duplicate-confirmation callbacks.
            return (OutboxActionInterface)getRegisteredFragment(getViewPager().getCurrentItem());
        }
    }
}
