/*
 * Lets the user pick the account to pay from, out of a list loaded through AccountService.
 * onActivityCreated sets up the RecyclerView with an empty adapter and starts loadAccounts. The
 * response is filtered by the AccountType stored in the arguments and handed to refreshView, which
 * replaces the adapter's list. Each row shows the account's own name or formatted id with two
 * amount texts, and its radio button is checked when the id matches the selected id in the
 * arguments. Tapping a row passes that account to the hosting activity, which must implement
 * Callback.
 */
package dk.daldelia.android.sharedpayment.form;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.sharedpayment.DividerItemDecoration;
import dk.daldelia.android.sharedpayment.R;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ask for which account to pay from
 */
public class FromAccountFormInputFragment extends AbstractFormInputFragment {

    /* arguments */
    private static final String DATA_ACCOUNT_TYPE =
            FromAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";
    /**
     * Key of the id whose row is shown checked; it may hold an empty or null id when nothing was
     * preselected.
     */
    private static final String DATA_SELECTED_ACCOUNT_ID =
            FromAccountFormInputFragment.class.getName() + "DATA_SELECTED_ACCOUNT_ID";

    /**
     * Selects which accounts loadAccounts offers; the two snapCash values also restrict the list
     * to the currency of MobilebankConfiguration.
     */
    public enum AccountType {
        credit,
        debit,
        all,
        both,
        giroDebit,
        snapCashDebit,
        snapCashCredit
    }

    private FromAccountFormInputFragment.Callback mListener;

    private RecyclerView mRecyclerView;

    public interface Callback extends AbstractFormInputFragment.Callback {

        void onFromAccountSelected(AccountImpl account);
    }

    public static FromAccountFormInputFragment newInstance(String selectedAccountId) {

        // Both single-argument factories list debit accounts.
        return newInstance(selectedAccountId, AccountType.debit);
    }

    public static FromAccountFormInputFragment newInstance(AccountImpl selectedAccount) {

        // A null account becomes an empty id, which the debit factory below replaces with the
        // default payment account.
        return newInstance((selectedAccount == null ? "" : selectedAccount.getId()),
                AccountType.debit);
    }

    public static FromAccountFormInputFragment newInstance(String selectedAccountId,
                                                           final AccountType accountType) {

        FromAccountFormInputFragment mInstance = new FromAccountFormInputFragment();

        // Only for debit lists does an empty or null selection fall back to the default payment
        // account id; other types keep whatever id was passed.
        if (accountType == AccountType.debit && TextUtils.isEmpty(selectedAccountId)) {
            selectedAccountId = AccountService.getDefaultPaymentAccountId();
        }

        Bundle args = new Bundle();
        args.putString(DATA_SELECTED_ACCOUNT_ID, selectedAccountId);
        args.putSerializable(DATA_ACCOUNT_TYPE, accountType);
        mInstance.setArguments(args);

        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement Callback.
        mListener = (FromAccountFormInputFragment.Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.form_fromaccount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // An adapter with a null list reports zero items until refreshView supplies the loaded
        // accounts.
        mRecyclerView.setAdapter(new AccountAdapter(null));
        loadAccounts();
    }

    private void loadAccounts() {
        // Returns at once while a load is in progress, so the request is not repeated; running()
        // marks the start here and stopped() in done() marks the end.
        if (isRunning()) {
            return;
        }

        running();
        showProgressIndicator();
        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            @Override
            public void success(AccountsResponse result) {

                // A null result leaves the list as it was.
                if (null != result) {
                    final AccountImpl[] accounts;

                    switch ((AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
                        case credit:
                            accounts = result.getAllCreditableAccounts();
                            break;
                        case debit:
                            accounts = result.getDebetAccounts();
                            break;
                        // Intersection kept in debit-list order: debit [A, B, C] and creditable
                        // [C, A] give [A, C]; membership uses AccountImpl's equals and hashCode.
                        case both:
                            // debit accounts that are also creditable
                            final LinkedHashSet<AccountImpl> bothAccounts
                                    = new LinkedHashSet<AccountImpl>(
                                    Arrays.asList(result.getDebetAccounts()));
                            bothAccounts.retainAll(new LinkedHashSet<AccountImpl>(
                                    Arrays.asList(result.getAllCreditableAccounts())));
                            accounts = bothAccounts.toArray(new AccountImpl[]{});
                            break;
                        case all:
                            accounts = result.getAccounts();
                            break;
                        // Debit accounts for which mayUseInGiro is true, in the order the response
                        // lists them.
                        case giroDebit:
                            final LinkedHashSet<AccountImpl> giroAccounts
                                    = new LinkedHashSet<AccountImpl>();
                            for (AccountImpl account : result.getDebetAccounts()) {
                                if (account.mayUseInGiro()) {
                                    giroAccounts.add(account);
                                }
                            }
                            accounts = giroAccounts.toArray(new AccountImpl[]{});
                            break;
                        case snapCashDebit:
                            final LinkedHashSet<AccountImpl> snapCashDebitAccounts
                                    = new LinkedHashSet<AccountImpl>();

                            for (AccountImpl account : result.getDebetAccounts()) {
                                // Keeps only accounts whose currency equals the configured
                                // currency.
                                if (account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                                    snapCashDebitAccounts.add(account);
                                }
                            }
                            accounts = snapCashDebitAccounts.toArray(new AccountImpl[]{});
                            break;
                        case snapCashCredit:
                            final LinkedHashSet<AccountImpl> snapCashCreditAccounts
                                    = new LinkedHashSet<AccountImpl>();

                            // Draws from getCreditAccounts, not getAllCreditableAccounts as the
                            // credit case does.
                            for (AccountImpl account : result.getCreditAccounts()) {
                                if (account.getCurrency().equals(MobilebankConfiguration.getInstance().getCurrency())) {
                                    snapCashCreditAccounts.add(account);
                                }
                            }
                            accounts = snapCashCreditAccounts.toArray(new AccountImpl[]{});
                            break;
                        // Falls back to debit accounts, though each declared AccountType already
                        // has its own case above.
                        default:
                            accounts = result.getDebetAccounts();
                            break;
                    }

                    refreshView(accounts);
                }
            }

            @Override
            public void done() {

                // Clears the running state set in loadAccounts so another load may start, and
                // hides the progress indicator.
                stopped();
                hideProgressIndicator();
            }
        });
    }

    @Override
    public int getTitle() {

        return R.string.accounts_title;
    }

    private void refreshView(AccountImpl[] accounts) {

        AccountAdapter adapter = (AccountAdapter) mRecyclerView.getAdapter();
        // Arrays.asList wraps the filtered array as a fixed-size list, which the adapter only
        // reads.
        adapter.list = Arrays.asList(accounts);
        adapter.notifyDataSetChanged();
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

        /**
         * Fetched once when the adapter is built and used for both amount texts of every row.
         */
        private AmountPreferences amountPreferences;
        public List<AccountImpl> list;

        public AccountAdapter(List<AccountImpl> l) {

            amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
            list = l;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.form_item_account, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final AccountImpl account = list.get(position);
            // Accounts without an own name show the formatted id as the main text and hide the
            // second line, keeping its space with INVISIBLE.
            if (TextUtils.isEmpty(account.getOwnName())) {
                holder.primaryLeft.setText(account.getFormattedId());
                holder.secondaryLeft.setVisibility(View.INVISIBLE);
            } else {
                holder.primaryLeft.setText(account.getOwnName());
                holder.secondaryLeft.setText(account.getFormattedId());
                holder.secondaryLeft.setVisibility(View.VISIBLE);
            }

            holder.primaryRight.setText(amountPreferences.getPrimaryAmountText(account));
            holder.secondaryRight.setText(amountPreferences.getSecondaryAmountText(account));
            // Checked only for the account whose id equals the selected id in the arguments; a tap
            // does not update that argument, so the check follows the id given at creation.
            holder.checkbox
                    .setChecked(account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));
        }

        @Override
        public int getItemCount() {

            // Zero until the first refreshView replaces the null list.
            return (list == null ? 0 : list.size());
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {

            public TextView primaryLeft;
            public TextView primaryRight;
            public TextView secondaryLeft;
            public TextView secondaryRight;
            public RadioButton checkbox;

            public ViewHolder(View v) {

                super(v);
                // The whole row is clickable, not only the radio button.
                v.setOnClickListener(this);
                primaryLeft = (TextView) v.findViewById(R.id.primaryLeft);
                primaryRight = (TextView) v.findViewById(R.id.primaryRight);
                secondaryLeft = (TextView) v.findViewById(R.id.secondaryLeft);
                secondaryRight = (TextView) v.findViewById(R.id.secondaryRight);
                checkbox = (RadioButton) v.findViewById(R.id.selected);
            }

            @Override
            public void onClick(View v) {

                // Finds the row's position through the layout manager and passes the account at
                // that position in the list to the host activity.
                mListener.onFromAccountSelected(list.get(mRecyclerView.getLayoutManager()
                        .getPosition(v)));
            }
        }
    }
}
