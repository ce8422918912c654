/*
 * Shows a pager of e-payment detail pages built from the items array in the launching intent, one
 * fragment per item, made by the subclass through newEPaymentDetailsInstance. On a fresh start the
 * pager jumps to the item whose ecard number matches the selected id. After recreation the details
 * map comes back from the saved state. The menu is recomputed on each page change and when the
 * current fragment reports loaded or payable, and menu actions are forwarded to the fragment on
 * the current page. Edited payments come back through onActivityResult and are kept in details,
 * keyed by ecard number.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.outbox.EPaymentCallback;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

/**
 * Details of the e-payments handed over by the list or the widget, one page each, starting at the
 * selected one. The menu (pay, outbox, invoice, delete) acts on the page shown; edits open the
 * edit activity of the country's e-payment state and come back to that page.
 */
public abstract class AbstractEPaymentDetailsActivity extends AbstractSignActivity implements EPaymentCallback {

    /**
     * Intent and saved-state keys carry the class name as prefix, so they cannot collide with
     * extras of other screens.
     */
    private static final String DATA_SELECTED_ID = AbstractEPaymentDetailsActivity.class.getName() + ".SelectedId";
    private static final String DATA_ITEMS = AbstractEPaymentDetailsActivity.class.getName() + ".Items";
    private static final String DATA_DETAILS = AbstractEPaymentDetailsActivity.class.getName() + ".Details";
    private static final String TAG_CONFIRM_DIALOG = AbstractEPaymentDetailsActivity.class.getName() + ".ConfirmDialog";
    /**
     * The two request codes tell an edit activity result apart from the answer to the delete
     * confirmation dialog.
     */
    private static final int REQUEST_CODE_EDIT = 120;
    private static final int REQUEST_CODE_CONFIRM_DELETE = 121;

    private EPaymentViewModel[] items;
    /**
     * Holds edited payments keyed by ecard number. Unlike items, which is reread from the intent
     * on each creation, it survives recreation through onSaveInstanceState.
     */
    private HashMap<String, EPaymentViewModel> details = new HashMap<String, EPaymentViewModel>();
    private DetailsAdapter adapter;

    /**
     * Package-level so the country launchers fill in the same extras. onCreate reads items back
     * with getSerializableExtra, so the array must be serializable.
     */
    static Intent addExtras(Intent intent, String selectedId, EPaymentViewModel[] items) {
        intent.putExtra(DATA_SELECTED_ID, selectedId);
        intent.putExtra(DATA_ITEMS, items);
        return intent;
    }

    /**
     * Each country subclass supplies the menu resource, the fragment for one page and its handling
     * of network errors.
     */
    public abstract int getEPaymentMenuLayout();

    abstract AbstractEPaymentDetailsFragment newEPaymentDetailsInstance(EPaymentViewModel ePayment);

    public abstract void error(NetworkError error, EPaymentViewModel[] result);

    @Override
    protected int getTitleId() {
        return R.string.epayment_title;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    public int getMenuLayout() {
        return getEPaymentMenuLayout();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = MobilebankApplication.getArray(getIntent().getSerializableExtra(DATA_ITEMS), EPaymentViewModel.class);
        // The saved map replaces the fresh one only when one was saved, so details is never null.
        if (savedInstanceState != null && savedInstanceState.getSerializable(DATA_DETAILS) != null) {
            details = (HashMap<String, EPaymentViewModel>) savedInstanceState.getSerializable(DATA_DETAILS);
        }
        final ViewPager viewPager = getViewPager();
        viewPager.setAdapter(adapter = new DetailsAdapter());
        getLinePageIndicator().setViewPager(viewPager);
        // Which menu items are enabled depends on the page shown, so each page change makes
        // onPrepareOptionsMenu run again.
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
        // Only on first creation; after recreation the pager's restored position is kept.
        if (savedInstanceState == null) {
            final String selectedId = getIntent().getStringExtra(DATA_SELECTED_ID);
            // Picks the first item whose ecard number equals selectedId and skips items without an
            // ecard number. With no match, or a null id, the pager stays on page 0.
            for (int i = 0; i < items.length; i++) {
                if (items[i].getEcardNumber() != null && items[i].getEcardNumber().equals(selectedId)) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_DETAILS, details);
    }

    /**
     * Can be null when no fragment is registered for the current position, so each caller checks
     * for null.
     */
    private AbstractEPaymentDetailsFragment getCurrentFragment() {
        return adapter.getRegisteredFragment(getViewPager().getCurrentItem());
    }

    /**
     * Compares by ecard number, so callbacks about other pages, or about payments without an ecard
     * number, leave the menu alone.
     */
    private boolean isCurrent(EPaymentViewModel ePayment) {
        final AbstractEPaymentDetailsFragment fragment = getCurrentFragment();
        return fragment != null && fragment.getEPayment().getEcardNumber() != null
                && fragment.getEPayment().getEcardNumber().equals(ePayment.getEcardNumber());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final AbstractEPaymentDetailsFragment fragment = getCurrentFragment();
        // Until the current page has its details, all four actions are disabled, and pay and
        // outbox also need the fragment to report payable. Example: loaded but not payable leaves
        // only view invoice and delete enabled.
        final boolean loaded = fragment != null && fragment.getDetails() != null;
        setEnabled(menu, R.id.action_pay, loaded && fragment.isPayable());
        setEnabled(menu, R.id.action_outbox, loaded && fragment.isPayable());
        setEnabled(menu, R.id.action_view_invoice, loaded);
        setEnabled(menu, R.id.action_delete, loaded);
        return true;
    }

    /**
     * A menu layout without the item is skipped rather than failing.
     */
    private static void setEnabled(Menu menu, int id, boolean enabled) {
        final MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final AbstractEPaymentDetailsFragment fragment = getCurrentFragment();
        final int id = item.getItemId();
        // Items other than the four actions, and every item while no page fragment exists, go to
        // the superclass.
        if (fragment == null || (id != R.id.action_pay && id != R.id.action_outbox
                && id != R.id.action_view_invoice && id != R.id.action_delete)) {
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.action_pay) {
            fragment.pay();
        } else if (id == R.id.action_outbox) {
            fragment.addToOutbox();
        } else if (id == R.id.action_view_invoice) {
            fragment.openInvoice();
        } else {
            fragment.confirmDeletion();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit that returns data is applied; a cancelled edit leaves the page
        // unchanged.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK && data != null) {
            final EPaymentViewModel edited = (EPaymentViewModel) data.getSerializableExtra(DefaultEPaymentEditDetailsActivity.EXTRA_EPAYMENT);
            if (edited != null) {
                // Stored so getEPaymentDetails returns the edited payment, and then pushed into
                // the page currently shown.
                details.put(edited.getEcardNumber(), edited);
                final AbstractEPaymentDetailsFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.setEPaymentDetails(edited);
                }
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    public EPaymentViewModel getEPaymentDetails(String id) {
        return details.get(id);
    }

    @Override
    public void epaymentLoaded(EPaymentViewModel epaymentResult) {
        if (isCurrent(epaymentResult)) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Paid, deleted or put in the outbox: the lists reload through OnEPaymentChanged.
     */
    @Override
    public void epaymentUpdated(EPaymentViewModel epaymentResult) {
        // setResult has to come before finish for the caller to receive RESULT_OK.
        hideMenuProgressIndicator();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Re-enables the menu that epaymentUpdating disabled, so the user can try again.
     */
    @Override
    public void epaymentUpdatingFailed(EPaymentViewModel epaymentResult) {
        hideMenuProgressIndicator();
        enableMenuItems(true);
    }

    @Override
    public void epaymentUpdating(EPaymentViewModel epaymentResult) {
        // Blocks further menu actions while an update call is in flight.
        enableMenuItems(false);
    }

    @Override
    public void confirmDeletionDialog(int title, int message) {
        // The answer comes back through questionOk or questionCancelled with
        // REQUEST_CODE_CONFIRM_DELETE.
        GenericDialog.newConfirmationWithStringInstance(getString(title), getString(message), REQUEST_CODE_CONFIRM_DELETE)
                .show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
    }

    @Override
    public void questionOk(int requestCode) {
        // When no page fragment is left, the answer falls through to the superclass.
        if (requestCode == REQUEST_CODE_CONFIRM_DELETE && getCurrentFragment() != null) {
            getCurrentFragment().confirmationConfirmed();
        } else {
            super.questionOk(requestCode);
        }
    }

    @Override
    public void questionCancelled(int requestCode) {
        if (requestCode == REQUEST_CODE_CONFIRM_DELETE && getCurrentFragment() != null) {
            getCurrentFragment().confirmationCancelled();
        } else {
            super.questionCancelled(requestCode);
        }
    }

    /**
     * The cast requires enumValue to be a DefaultEPaymentEditDetailsActivity.Page, and any other
     * enum throws ClassCastException. The edit result returns to onActivityResult under
     * REQUEST_CODE_EDIT.
     */
    @Override
    public void onEditClick(Enum<?> enumValue, EPaymentViewModel payment) {
        startActivityForResult(PaymentConfigurationProvider.getPaymentConfiguration().getEPaymentState()
                .getEditLauncherIntent(this, (DefaultEPaymentEditDetailsActivity.Page) enumValue, payment), REQUEST_CODE_EDIT);
    }

    @Override
    public void epaymentPayable(EPaymentViewModel ePaymentDetailsItem) {
        if (isCurrent(ePaymentDetailsItem)) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Builds each page on demand from items at its position. The count is items.length, so an
     * empty array gives an empty pager.
     */
    private class DetailsAdapter extends MobilbankFragmentStatePagerAdapter<AbstractEPaymentDetailsFragment> {

        DetailsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public AbstractEPaymentDetailsFragment getItem(int position) {
            return newEPaymentDetailsInstance(items[position]);
        }

        @Override
        public int getCount() {
            return items.length;
        }
    }
}
