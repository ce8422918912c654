/*
 * Shows a list of accounts from which the user picks the paying account. Once the activity exists,
 * the list gets an empty adapter and loadAccounts asks AccountService for accounts; a call made
 * while a request is running returns early. On success the AccountType argument chooses which
 * subset is shown, and refreshView puts it into the adapter. Each row shows a name or id and two
 * amount texts, checks the row matching the selected-account argument and dims the row matching
 * the receiver argument. A tap passes the account to the host activity, which must implement
 * Callback.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import dk.daldelia.android.paymentagreement.DividerItemDecoration;
import dk.daldelia.android.paymentagreement.R;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractFromAccountFormInputFragment extends AbstractFormInputFragment {
    /**
     * Argument keys are prefixed with this class's name so they cannot clash with other argument
     * keys; the type is read as a Serializable AccountType and the two ids as strings.
     */
    protected static final String DATA_ACCOUNT_TYPE = AbstractFromAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";
    protected static final String DATA_SELECTED_ACCOUNT_ID = AbstractFromAccountFormInputFragment.class.getName() + "DATA_SELECTED_ACCOUNT_ID";
    protected static final String DATA_RECEIVER_ACCOUNT_ID = AbstractFromAccountFormInputFragment.class.getName() + "DATA_RECEIVER_ACCOUNT_ID";

    /**
     * Set in onAttach from the host activity and used by onItemClicked to report the chosen
     * account.
     */
    protected Callback mListener;
    private RecyclerView mRecyclerView;

    public interface Callback extends AbstractFormInputFragment.Callback {
        void onFromAccountSelected(AccountImpl account);
    }

    /**
     * Chooses the filter applied in loadAccounts; both means debit accounts that are also
     * creditable.
     */
    public enum AccountType {credit, debit, all, both, giroDebit, snapCashDebit, snapCashCredit}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement Callback makes this cast throw
        // ClassCastException.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_fromaccount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) getView().findViewById(android.R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // The adapter starts with a null list, so getItemCount gives 0 until accounts arrive;
        // refreshView casts the adapter back to AccountAdapter.
        mRecyclerView.setAdapter(new AccountAdapter(null));

        // Runs after the list is set up, because refreshView reads mRecyclerView.
        loadAccounts();
    }

    private void loadAccounts() {
        // running() marks the request as started and stopped() in done clears it, so only one
        // request starts at a time.
        if (isRunning()) { return; /* already loading */ }

        running();

        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {
            public void success(AccountsResponse result) {
                AccountImpl[] accounts = null;
                // A null result leaves the list as it was; done still hides the progress
                // indicator.
                if (result != null) {
                    // DATA_ACCOUNT_TYPE must be in the arguments: if it is missing, switching on
                    // the null value throws NullPointerException.
                    switch ((AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE)) {
                        case credit:
                            accounts = result.getAllCreditableAccounts();
                            break;
                        case debit:
                            accounts = result.getDebetAccounts();
                            break;
                        case all:
                            accounts = result.getAccounts();
                            break;
                        case snapCashCredit:
                            // LinkedHashSet keeps the response order and drops equal duplicates;
                            // only accounts whose currency equals the configured currency are
                            // kept.
                            Set<AccountImpl> creditSnapCash = new LinkedHashSet<>();
                            for (AccountImpl account : result.getCreditAccounts()) {
                                if (account.getCurrency().equals(MobilebankConfiguration
                                        .getInstance()
                                        .getCurrency())) {
                                    creditSnapCash.add(account);
                                }
                            }
                            accounts = creditSnapCash.toArray(new AccountImpl[] {});
                            break;
                        case snapCashDebit:
                            Set<AccountImpl> debetSnapCash = new LinkedHashSet<>();
                            for (AccountImpl account : result.getDebetAccounts()) {
                                if (account.getCurrency().equals(MobilebankConfiguration
                                        .getInstance()
                                        .getCurrency())) {
                                    debetSnapCash.add(account);
                                }
                            }
                            accounts = debetSnapCash.toArray(new AccountImpl[] {});
                            break;
                        case giroDebit:
                            // Keeps only debit accounts that mayUseInGiro allows, in response
                            // order.
                            Set<AccountImpl> giroOnly = new LinkedHashSet<>();
                            for (AccountImpl account : result.getDebetAccounts()) {
                                if (account.mayUseInGiro()) {
                                    giroOnly.add(account);
                                }
                            }
                            accounts = giroOnly.toArray(new AccountImpl[] {});
                            break;
                        case both:
                            // Intersection in debit order: debit [A, B, C] and creditable [B, C,
                            // D] give [B, C]; retainAll matches accounts through
                            // AccountImpl.equals.
                            Set<AccountImpl> bothSet = new LinkedHashSet<>(Arrays.asList(result.getDebetAccounts()));
                            bothSet.retainAll(new LinkedHashSet<>(Arrays.asList(result.getAllCreditableAccounts())));
                            accounts = bothSet.toArray(new AccountImpl[] {});
                            break;
                        default:
                            accounts = result.getDebetAccounts();
                            break;
                    }
                    refreshView(accounts);
                }
            }

            // Clears the running state so a later loadAccounts call can start a new request, and
            // removes the progress indicator.
            public void done() {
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
        // Replaces the whole list; the adapter reads it by position in onBindViewHolder and
        // onClick.
        adapter.list = Arrays.asList(accounts);
        // Rebinds every visible row, because the new list may differ in length and order.
        adapter.notifyDataSetChanged();
    }

    public void onItemClicked(AccountImpl selectedAccount) {
        mListener.onFromAccountSelected(selectedAccount);
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
        public List<AccountImpl> list;
        private AmountPreferences amountPreferences;
        private Drawable disabledForeground;

        public AccountAdapter(List<AccountImpl> list) {
            this.list = list;
            // Amount preferences are read once, when the adapter is created, and used for the two
            // amount texts of every row.
            amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
            // Translucent ARGB colour laid over the row of the receiver account.
            disabledForeground = new ColorDrawable(0xAADDDDDD);
        }

        @Override
        public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.payment_agreement_item_account, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView primaryLeft, primaryRight, secondaryLeft, secondaryRight;
            public RadioButton checkbox;
            public FrameLayout container;

            public ViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);

                primaryLeft = (TextView) v.findViewById(R.id.primaryLeft);
                primaryRight = (TextView) v.findViewById(R.id.primaryRight);
                secondaryLeft = (TextView) v.findViewById(R.id.secondaryLeft);
                secondaryRight = (TextView) v.findViewById(R.id.secondaryRight);
                checkbox = (RadioButton) v.findViewById(R.id.selected);
                container = (FrameLayout) v.findViewById(R.id.selectAccount);
            }

            @Override
            public void onClick(View v) {
                // Maps the tapped row view back to its adapter position, so the matching entry of
                // the current list is reported.
                int position = mRecyclerView.getLayoutManager().getPosition(v);
                onItemClicked(list.get(position));
            }
        }

        @Override
        public void onBindViewHolder(AccountAdapter.ViewHolder holder, int position) {
            AccountImpl account = list.get(position);
            // Without an own name, the formatted id becomes the main text and the second line is
            // hidden; INVISIBLE keeps its space, so rows stay the same height.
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

            // If no selected id is given, the argument is null and equals is false, so no row is
            // checked.
            holder.checkbox.setChecked(account.getId().equals(getArguments().getString(DATA_SELECTED_ACCOUNT_ID)));

            // Same comparison against the receiver id; a missing argument leaves every row
            // undimmed.
            if (account.getId().equals(getArguments().getString(DATA_RECEIVER_ACCOUNT_ID))) {
                // dim the account already chosen as receiver
                holder.container.setForeground(disabledForeground);
            } else {
                // Rows are recycled, so the overlay is cleared here; otherwise a reused row would
                // keep the receiver dimming.
                holder.container.setForeground(null);
            }
        }

        @Override
        public int getItemCount() {
            // The list is null until the first successful load, which shows as an empty list.
            return list == null ? 0 : list.size();
        }
    }

}
