/*
 * Shows the transactions of one spending subcategory within one interval in a pager list, and
 * reports taps on movement rows to the hosting activity through Callback. newInstance packs the
 * subcategory and interval key into the arguments. onActivityCreated reads them back, builds the
 * adapter in the subcategory's currency, fills the header, wires the click listener and then
 * restores any saved transactions. Fresh data arrives through the task provider: loadData asks
 * SpendingOverviewService for the interval/subcategory pair, and dataLoaded stores the array and
 * pushes it into the adapter. The transactions field is shared by loading, state saving and
 * isLoaded.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.ListViewPager;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.accounttransaction.AccountTransactionAdapter;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.SpendingOverviewTransactionRequest;
import dk.daldelia.android.accounttransaction.model.SubCategory;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.task.AbstractAsync;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment for displaying a list of movements for a subcategory
 */
public class SpendingOverviewMovementListFragment extends TaskManagerFragment<Void, Transaction[]> {

    static final String DATA_ACCOUNT = "DATA_ACCOUNT";

    /**
     * These three values are passed, in this order, as the first three arguments of the
     * AccountTransactionAdapter constructor.
     */
    private static final int DAYS_TO_LOAD = 1000;
    private static final int DAYS_TO_LOAD_BEFORE_TODAY = 1000;

    private static final int MAX_DAYS_TO_LOAD = 1000;

    /**
     * Argument and state keys are prefixed with the simple class name.
     */
    private static final String ARGUMENTS_SUBCATEGORY =  SpendingOverviewMovementListFragment.class.getSimpleName()
            + ".ARGUMENTS_SUBCATEGORY";

    private static final String ARGUMENTS_INTERVAL_ENTITYKEY =  SpendingOverviewMovementListFragment.class.getSimpleName()
            + ".ARGUMENTS_INTERVAL_ENTITYKEY";
    private static final String DATA_TRANSACTION_LIST = SpendingOverviewMovementListFragment.class.getSimpleName()
            + ".DATA_TRANSACTION_LIST";

    private SubCategory subCategory;
    private AccountTransactionAdapter mAdapter;
    private Transaction[] transactions;
    private Callback listener;
    private EntityKey intervalEntityKey;

    /**
     * Both values go into the arguments as Serializable. The subcategory must not be null, because
     * onActivityCreated reads its amount, label and entity key.
     */
    public static SpendingOverviewMovementListFragment newInstance(SubCategory category, EntityKey intervalEntityKey) {
        SpendingOverviewMovementListFragment f = new SpendingOverviewMovementListFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENTS_SUBCATEGORY, category);
        bundle.putSerializable(ARGUMENTS_INTERVAL_ENTITYKEY, intervalEntityKey);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement Callback.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accountmovements_listview, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        subCategory = (SubCategory) getArguments().getSerializable(ARGUMENTS_SUBCATEGORY);
        intervalEntityKey = (EntityKey)getArguments().getSerializable(ARGUMENTS_INTERVAL_ENTITYKEY);

        // The adapter is built only once per fragment instance, so an existing one is reused when
        // the view is recreated.
        if (mAdapter == null) {
            mAdapter = new AccountTransactionAdapter(DAYS_TO_LOAD, DAYS_TO_LOAD_BEFORE_TODAY, MAX_DAYS_TO_LOAD, this, subCategory.getAmount().getCurrency(), true, true);
        }

        // setUpHeader and getListView both use getView(), so they rely on onCreateView having
        // inflated the layout.
        setUpHeader();

        final ListViewPager listView = getListView();
        listView.setAdapter(mAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountTransaction transaction = mAdapter.getItem(position);
                // Only MOVEMENT rows are reported. Taps on any other transaction type are ignored.
                switch (transaction.getTransactionType()) {
                    case MOVEMENT:
                        // The list position is first converted with getMovementPosition, and the
                        // adapter's whole transaction list is sent along as an array.
                        listener.onTransactionSelected(mAdapter.getMovementPosition(position), mAdapter.getTransactionsList().toArray(new Transaction[0]));
                        break;
                    default:
                        break;
                }
            }
        });

        // transactions is overwritten even when the bundle holds no array. In that case isLoaded
        // stays false and the adapter is left untouched.
        if (savedInstanceState != null) {
            Transaction[] savedTransactions = MobilebankApplication.getArray(savedInstanceState.get(DATA_TRANSACTION_LIST), Transaction.class);
            this.transactions = savedTransactions;
            if (savedTransactions != null) {
                setNewTransactionsList(savedTransactions);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set new transactions list to adapter
     */
    public void setNewTransactionsList(Transaction[] transactionsArray) {
        // This is a no-op before onActivityCreated has built the adapter, or for a null array.
        if (mAdapter != null && transactionsArray != null) {
            List<Transaction> transactionList = Arrays.asList(transactionsArray);
            mAdapter.setTransactionList(transactionList);
            // The empty label is only ever made visible here. A later non-empty list does not hide
            // it again.
            if (mAdapter.getCount() == 0) {
                TextView view = (TextView) getView().findViewById(android.R.id.empty);
                view.setText(R.string.spendingoverview_empty_list_label);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A null transactions array is saved as null, and restoring it leaves the fragment
        // unloaded.
        savedInstanceState.putSerializable(DATA_TRANSACTION_LIST, transactions);
    }

    /**
     * Sets up the header
     */
    private void setUpHeader() {
        HeaderTwoLine header = (HeaderTwoLine) getView().findViewById(R.id.account_movements_header);

        header.setTextFirst(subCategory.getLabel());

    }



    /**
     * Get List View
     */
    private ListViewPager getListView() {
        // Returns null while no view exists. onActivityCreated uses the result without a check.
        return getView() != null ? (ListViewPager) getView().findViewById(R.id.listViewPager) : null;
    }

    @Override
    protected boolean isLoaded() {
        // This becomes true once dataLoaded, setTransactions or state restoration has stored a
        // non-null array.
        return transactions != null;
    }

    @Override
    protected TaskProvider<Void, Transaction[]> getTaskProvider() {
        return new TaskProvider<Void, Transaction[]>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, Transaction[]> loadData(AbstractResponseListener<Transaction[]> responseListener) {
                return getTransactions(responseListener);
            }

            @Override
            public void dataLoaded(Transaction[] result) {
                // A null result keeps the previous array. A result arriving after the fragment is
                // no longer added is dropped, which avoids touching a missing view.
                if (result != null && isAdded()) {
                    transactions = result;
                    setNewTransactionsList(transactions);
                }
            }

        };
    }

    /**
     * The request uses both keys read from the arguments, so onActivityCreated must have run
     * first.
     */
    protected AbstractAsync.AsyncTaskWrapper<Void, Transaction[]> getTransactions(AbstractResponseListener<Transaction[]> responseListener) {
        return SpendingOverviewService.getTransactions(responseListener,
                new SpendingOverviewTransactionRequest(intervalEntityKey, subCategory.getEntityKey()));
    }

    /**
     * Only stores the array. The adapter is not updated until setNewTransactionsList is called.
     */
    protected void setTransactions(Transaction[] loadedTransactions) {
        transactions = loadedTransactions;
    }



    static class AccountTransactionLauncher {
        final String[] ids;
        final AccountTransaction transaction;
        final int position;

        public AccountTransactionLauncher(final String[] ids, final AccountTransaction transaction, final int position) {
            this.ids = ids;
            this.transaction = transaction;
            this.position = position;
        }
    }


    /**
     * Callback used for selecting a transaction from within this fragment
     */
    public interface Callback {
        /**
         * position is the value converted by getMovementPosition, not the raw list position.
         */
        public void onTransactionSelected(int position, Transaction[] transactions);
    }
}
