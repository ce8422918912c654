/*
 * Pages through a list of transactions, one MovementDetailsFragment per page. The list arrives
 * through a session attribute set by the launcher, is removed from the session once read, and
 * comes from saved state on recreation. Editing opens MovementDetailsUpdateActivity; the returned
 * transaction replaces the array entry and updates the current page's fragment, or is held until
 * that fragment is instantiated. On leaving, the possibly changed list is put back into the
 * session for the caller. In spending-overview mode no edit menu is added, and a successful
 * recategorization closes the screen.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankViewPager;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionDetails;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.Map;

public class MovementDetailsActivity extends AbstractTaskActivity implements MovementDetailsFragment.Callback {

    /**
     * Reference to the request code. This is used when the Activity expects a result before proceeding.
     */
    public static final int REQUEST_CODE_MOVEMENTDETAILS = 444;

    /**
     * Saved-state key for the transaction array, read in onCreate on recreation.
     */
    private final static String DATA_TRANSACTIONS = MovementDetailsActivity.class.getName() + "DATA_TRANSACTIONS";
    private final static String DATA_IS_SPENDING_OVERVIEW = MovementDetailsActivity.class.getName() + "DATA_IS_SPENDING_OVERVIEW";
    private final static String DATA_IS_LIQUIDITY_ZONE = MovementDetailsActivity.class.getName() + "DATA_IS_LIQUIDITY_ZONE";
    /**
     * Used both as an intent extra and, via onSaveInstanceState, to remember the current page.
     */
    private final static String DATA_SELECTED_POS = MovementDetailsActivity.class.getName() + "SELECTED_POSITION";

    private Transaction[] transactions = null;
    private boolean isSpendingOverview;
    private boolean isLiquidityZone;
    private MobilebankViewPager pager;

    /**
     * Stays null in spending-overview mode, where no menu is inflated; detailsLoaded then does
     * nothing.
     */
    private  MenuItem editMenuItem;

    // Update received while the current fragment was not yet registered; applied when it is instantiated.
    private Transaction updatedTransaction;
    /**
     * Paired with updatedTransaction, whose non-null value is what marks an update as pending.
     */
    private TransactionDetailsImpl updatedTransactionDetails;


    //
    // Intent handling
    //

    public static Intent getLauncherIntent(Context context, int selectedPosition, boolean isSpendingOverview, boolean isLiquidityZone) {
        // Sets no session list; onCreate shows whatever list the session already holds.
        Intent result = new Intent(context, MovementDetailsActivity.class);
        result.putExtra(DATA_SELECTED_POS, selectedPosition);
        result.putExtra(DATA_IS_SPENDING_OVERVIEW, isSpendingOverview);
        result.putExtra(DATA_IS_LIQUIDITY_ZONE, isLiquidityZone);
        return result;
    }

    /**
     * The list travels through the session, not the intent; onCreate reads it from there.
     */
    public static Intent getLauncherIntent(Context context, int selectedPosition, boolean isSpendingOverview, boolean isLiquidityZone, Transaction[] transactions) {
        // setting current transaction list to easily display on view pager
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);
        Intent result = new Intent(context, MovementDetailsActivity.class);
        result.putExtra(DATA_SELECTED_POS, selectedPosition);
        result.putExtra(DATA_IS_SPENDING_OVERVIEW, isSpendingOverview);
        result.putExtra(DATA_IS_LIQUIDITY_ZONE, isLiquidityZone);
        return result;
    }

    //
    // Activity interface
    //

    private MovementDetailPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is read from the session on a fresh start and from the saved state on
        // recreation. The flags are always read from the intent.
        if (savedInstanceState == null) {
            // Fresh start: the list comes from the session attribute set by the launcher.
            transactions = (Transaction[]) MobilebankApplication.getSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);
        } else {
            transactions = (Transaction[]) savedInstanceState.getSerializable(DATA_TRANSACTIONS);
        }
        isSpendingOverview = getIntent().getBooleanExtra(DATA_IS_SPENDING_OVERVIEW, false);
        isLiquidityZone = getIntent().getBooleanExtra(DATA_IS_LIQUIDITY_ZONE, false);
        // Removed on every onCreate so the list does not linger in the session; doFinish puts it
        // back when leaving.
        MobilebankApplication.removeSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);

        // Read from the intent even on recreation; onSaveInstanceState rewrites this extra so the
        // current page is reopened.
        int currentPosition = getIntent().getIntExtra(DATA_SELECTED_POS, 0);

        pager = getViewPager();
        adapter = new MovementDetailPagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPosition);
        // The line indicator starts at the same page as the pager.
        getLinePageIndicator().setViewPager(pager, currentPosition);
    }

    //
    // ActionBar buttons
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Spending overview adds no menu items, so no edit action exists there.
        if (isSpendingOverview) {
            return true;
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.accountmovement_details_menu, menu);


            // Kept so detailsLoaded can make it visible once the page's details are loaded.
            editMenuItem = menu.findItem(R.id.action_movementdetails_edit);

            editMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Opens the editor with the current page's details; the result comes back in
                    // onActivityResult.
                    startActivityForResult(MovementDetailsUpdateActivity.getLauncherIntent
                            (getMobilbankApplication(), adapter.getCurrentFragment().getTransactionDetails()), MovementDetailsUpdateActivity.REQUEST_CODE_MOVEMENTDETAILS_UPDATE);
                    return true;
                }
            });

            return true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getExtras() != null) {
            if (requestCode == MovementDetailsUpdateActivity.REQUEST_CODE_MOVEMENTDETAILS_UPDATE) {
                if (resultCode == RESULT_OK) {
                    TransactionImpl newTransaction = (TransactionImpl) data.getExtras().getSerializable(MovementDetailsUpdateActivity.DATA_NEW_TRANSACTION);
                    TransactionDetailsImpl newTransactionDetails = (TransactionDetailsImpl) data.getExtras().getSerializable(MovementDetailsUpdateActivity.DATA_NEW_TRANSACTION_DETAILS);
                    // The current page's fragment may not be registered, so the update is kept
                    // until instantiateItem creates it.
                    if (adapter.getRegisteredFragment(pager.getCurrentItem()) == null) {
                        updatedTransaction = newTransaction;
                        updatedTransactionDetails = newTransactionDetails;
                    } else {
                        adapter.getRegisteredFragment(pager.getCurrentItem()).updateTransaction(newTransaction, newTransactionDetails);
                    }
                    // The array is updated either way, so recreated pages, saved state and
                    // doFinish all carry the edited transaction.
                    transactions[pager.getCurrentItem()] = newTransaction;
                }
            } else if (requestCode == SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION) {
                if (resultCode == RESULT_OK) {
                    // A successful recategorization closes this screen and returns the list.
                    doFinish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back also goes through doFinish, so the list and an OK result are always handed back.
        doFinish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in the intent because onCreate reads the position from the intent, not from the
        // saved state.
        getIntent().putExtra(DATA_SELECTED_POS, getViewPager().getCurrentItem());
        outState.putSerializable(DATA_TRANSACTIONS, transactions);
    }

    private void doFinish() {
        // hand the (possibly updated) transaction list back to the calling view through the session attribute.
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, transactions);
        // The result is always RESULT_OK; the changed list travels in the session attribute, not
        // in this intent.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private int getSelectedPosition() {
        return getIntent().getIntExtra(DATA_SELECTED_POS, 0);
    }

    @Override
    public void detailsLoaded() {
        if(editMenuItem != null){
            editMenuItem.setVisible(true);
        }
    }

    @Override
    public void onSpendingOverviewLabelClicked(TransactionDetails transactionDetails) {
        startActivityForResult(SpendingOverviewRecategorizationListActivity.getLauncherIntent(this, (HashMap<String, String>) (Map) transactionDetails.getEntityKey(),
                transactionDetails.getText(),
                transactionDetails.getCategoryLabel(), transactionDetails.getSubCategoryLabel()), SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION);
    }

    /**
     * Provides adapter for data pager.
     */
    private class MovementDetailPagerAdapter extends MobilbankFragmentStatePagerAdapter<MovementDetailsFragment> {

        public MovementDetailPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(final int position) {
            // A new fragment is built from the current array entry, so an edited transaction
            // appears when its page is rebuilt.
            return MovementDetailsFragment.newInstance(transactions[position], isSpendingOverview, isLiquidityZone);
        }
        @Override
        public int getItemPosition(Object object) {
            // This is required for viewpager
            // Viewpager will not fire on a property change event unless you tell it that the item position should be POSITION_NONE.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return transactions != null ? transactions.length : 0;
        }

        MovementDetailsFragment getCurrentFragment() {
            // Returns null when the current page's fragment is not registered.
            return getRegisteredFragment(getViewPager().getCurrentItem());
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MovementDetailsFragment fragment = (MovementDetailsFragment) super.instantiateItem(container, position);
            // A pending update applies only to the current page, and is cleared so it is not
            // applied twice.
            if(updatedTransaction != null && position == pager.getCurrentItem()){
                fragment.updateTransaction(updatedTransaction, updatedTransactionDetails);
                updatedTransaction = null;
            }
            return fragment;
        }
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    protected int getTitleId() {
        return R.string.transactionDetails_title;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

}
