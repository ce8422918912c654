/*
 * Shows a dialog listing the accounts passed to newInstance and lets the user toggle whether each
 * counts toward spending. Each toggle flips the row's view model and adds it to, or removes it
 * from, tempList. Save sends one RequestSpendingAccount per entry in tempList. On success the host
 * activity is told and the dialog closes; on error the dialog stays open for a retry. The instance
 * is retained, so tempList and the adapter survive recreation, and the host activity must
 * implement Callback.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.availableaccounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.RequestSpendingAccount;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.SpendingOverviewHelper;
import dk.daldelia.android.integration.NetworkError;

import java.util.ArrayList;
import java.util.List;

public class AvailableAccountListDialogFragment extends AbstractDialogFragment {

    /**
     * Prefixing the key with the class name keeps it from clashing with other entries in the
     * arguments Bundle.
     */
    private static final String DATA_AVAILABLE_ACCOUNTS = AvailableAccountListDialogFragment.class.getName() + ".DATA_AVAILABLE_ACCOUNTS";
    /**
     * Holds the rows toggled an odd number of times since the dialog opened. Tapping account A
     * gives [A], and tapping A again gives [], which disables Save.
     */
    private List<SpendingOverviewAccountsItemViewModel> tempList;

    private AvailableAccountListDialogFragment.Callback listener;
    private RecyclerView mRecyclerView;
    private SpendingOverviewAvailableAccountsAdapter mAdapter;
    private Account[] availableAccounts;

    public static AvailableAccountListDialogFragment newInstance(Account[] availableAccounts){
        AvailableAccountListDialogFragment availableAccountListDialogFragment = new AvailableAccountListDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_AVAILABLE_ACCOUNTS, availableAccounts);
        availableAccountListDialogFragment.setArguments(args);
        return availableAccountListDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Callback makes this cast throw ClassCastException.
        listener = (AvailableAccountListDialogFragment.Callback) context;

    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() shows the dialog, so the buttons exist only after that call.
        AlertDialog dialog = (AlertDialog) getDialog();
        // Save is enabled only while at least one account has been toggled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!tempList.isEmpty());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Because the instance is retained, the null checks below reuse the existing tempList and
        // adapter, and toggles survive a rotation.
        setRetainInstance(true);
        if (tempList == null) tempList = new ArrayList<>();
        LayoutInflater inflater = getActivity().getLayoutInflater();
	    View contentView = inflater.
		    inflate(R.layout.spending_overview_availableaccounts_dialog, getTaskActivity().getMainContentFrame(), false);

	    mRecyclerView = contentView.findViewById(R.id.available_accounts_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        if (mAdapter == null){
            // The accounts are read from the arguments only when the adapter is first built; later
            // recreations keep the retained array.
            availableAccounts = (Account[]) getArguments().getSerializable(DATA_AVAILABLE_ACCOUNTS);
            mAdapter = new SpendingOverviewAvailableAccountsAdapter(availableAccounts);
        }

        mRecyclerView.setAdapter(mAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(getTaskActivity());
        builder.setTitle(getString(R.string.spendingoverview_availableAccounts_title));
        builder.setView(contentView);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The check uses the Account array as received, not the toggled view models,
                // because setSelected never changes an Account.
                if (SpendingOverviewHelper.getAvailableAccounts(availableAccounts).size() == 0) {
                    listener.onAvailableAccountsDialogCancel();
                }
            }
        });

        // The positive listener is null here and the real one is set in onShow. A listener on the
        // button view itself stops AlertDialog from dismissing on click, so the dialog stays open
        // while the save runs.
        builder.setPositiveButton(R.string.app_save_action, null);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back cancels the dialog and consumes the key. Cancelling does not run the
                // negative button's listener, so onAvailableAccountsDialogCancel is not called
                // this way.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.cancel();
                    return true;
                }
                return false;
            }
        });
         final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The button exists only once the dialog is shown, which is why it is looked up in
                // onShow.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAccounts();
                    }
                });
            }
        });

        return d;
    }



    private void saveAccounts() {
        // Returns at once while isRunning reports a request in progress. Otherwise the progress
        // indicator shows, and the rows and both buttons stay locked until the response arrives.
        if (isRunning()) {
            return;
        } else {
            showProgressIndicator();
            enableDialog(false);

        }
        SpendingOverviewService.saveNewSpendingOverviewAvailableAccounts(findActivatedAvailableAccounts(),new AbstractResponseListener<Object>(this) {
            @Override
            public void success(Object result) {
                // The host is notified before the dialog closes, and the controls are unlocked
                // before dismiss.
                listener.onAvailableAccountsChanged();
                hideProgressIndicator();
                enableDialog(true);
                dismiss();
            }

            @Override
            public void error(NetworkError networkError, Object result) {
                // The dialog stays open with tempList unchanged, so Save can be pressed again with
                // the same changes.
                super.error(networkError, result);
                hideProgressIndicator();
                enableDialog(true);
            }
        });

    }

    /**
     * Builds one request per toggled row, in tap order, with the row's current selection. An
     * account first included and tapped once yields a request with its key and false. Untoggled
     * accounts are not sent.
     */
    private RequestSpendingAccount[] findActivatedAvailableAccounts() {
        ArrayList<RequestSpendingAccount> requestSpendingAccountList = new ArrayList<>();
        for (SpendingOverviewAccountsItemViewModel item : tempList) {
            requestSpendingAccountList.add(new RequestSpendingAccount(item.getOriginalAccount().getEntityKey(), item.isSelected()));
        }
        return requestSpendingAccountList.toArray(new RequestSpendingAccount[requestSpendingAccountList.size()]);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * One view model per account, in array order, so adapter positions match array indices.
     */
    private ArrayList<SpendingOverviewAccountsItemViewModel> convertToItemViewModel(Account[] source) {

        ArrayList<SpendingOverviewAccountsItemViewModel> itemViewModels = new ArrayList<>();
        for (Account account : source) {
            itemViewModels.add(new SpendingOverviewAccountsItemViewModel(account));
        }
        return itemViewModels;
    }

    private void disableOrDisableRecyclerViewItems(boolean enabled) {
        // The flag is passed to the adapter, which rebinds every row.
        mAdapter.setAllItemsEnabled(enabled);
    }

    private class SpendingOverviewAvailableAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AvailableAccountListDialogFragment.RecyclerViewItemEnabler {

        private ArrayList<SpendingOverviewAccountsItemViewModel> list;
        /**
         * One flag for the whole list, set by setAllItemsEnabled and read on every bind.
         */
        private boolean mAllEnabled = true;

        public SpendingOverviewAvailableAccountsAdapter(Account[] accountList) {
            list = convertToItemViewModel(accountList);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.spending_overview_availableaccounts_item, parent, false);

            return new AvailableAccountListDialogFragment.SpendingOverviewAvailableAccountsAdapter.ViewHolderAvailableAccount(view);
        }

        public void setAllItemsEnabled(boolean enable) {
            mAllEnabled = enable;
            // Rebinding all rows makes onBindViewHolder apply the new enabled state to each
            // visible item.
            notifyItemRangeChanged(0, getItemCount());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // A disabled row does not perform clicks, so selections cannot change while a save is
            // locked.
            holder.itemView.setEnabled(isAllItemsEnabled());
            SpendingOverviewAccountsItemViewModel spendingOverviewAccountsItemViewModel = list.get(position);
            ViewHolderAvailableAccount vh = (ViewHolderAvailableAccount) holder;
            int id;
            // The icon and the checked state both follow the view model, so recycled rows show
            // their own account's selection.
            id = spendingOverviewAccountsItemViewModel.isSelected() ? R.drawable.ic_rating_important : R.drawable.ic_rating_not_important;

            vh.getIsFavoriteImageView().setChecked(spendingOverviewAccountsItemViewModel.isSelected());
            vh.getIsFavoriteImageView().setButtonDrawable(id);
            vh.getAccountNameTextView().setText(spendingOverviewAccountsItemViewModel.getName());
            vh.getAccountNumberTextView().setText(spendingOverviewAccountsItemViewModel.getFormattedId());
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }


        public ArrayList<SpendingOverviewAccountsItemViewModel> getList() {
            return list;
        }

        @Override
        public boolean isAllItemsEnabled() {
            return mAllEnabled;
        }

        @Override
        public boolean getItemEnabled(int position) {
            // Every position reports enabled; isAllItemsEnabled is the only switch the adapter
            // uses.
            return true;
        }

        public class ViewHolderAvailableAccount extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView accountNumberTextView;
            private TextView accountNameTextView;
            private CheckBox favoriteImageView;


            public ViewHolderAvailableAccount(View v) {
                super(v);
                v.setOnClickListener(this);
                accountNumberTextView = (TextView) v.findViewById(R.id.accountNumber);
                accountNameTextView = (TextView) v.findViewById(R.id.accountName);
                favoriteImageView = (CheckBox) v.findViewById(R.id.favoriteMark);
                // The checkbox is disabled, so its state changes only through the row click
                // handler below.
                favoriteImageView.setEnabled(false);

            }

            @Override
            public void onClick(View view) {
                // The position comes from the layout manager, so the row maps to its current index
                // in list.
                SpendingOverviewAccountsItemViewModel spendingOverviewAccountsItemViewModel = list.get(mRecyclerView.getLayoutManager().getPosition(view));
                int id;
                // The icon is chosen from the state before the flip, so it matches the new state
                // once setSelected runs.
                id = spendingOverviewAccountsItemViewModel.isSelected() ? R.drawable.ic_rating_not_important : R.drawable.ic_rating_important;
                spendingOverviewAccountsItemViewModel.setSelected(!spendingOverviewAccountsItemViewModel.isSelected());

                getIsFavoriteImageView().setButtonDrawable(id);
                getIsFavoriteImageView().setChecked(spendingOverviewAccountsItemViewModel.isSelected());

                // Track the toggled accounts; only these are sent on save
                if(tempList.contains(spendingOverviewAccountsItemViewModel)){
                    tempList.remove(spendingOverviewAccountsItemViewModel);
                }else{
                    tempList.add(spendingOverviewAccountsItemViewModel);
                }

                Dialog dialog = getDialog();

                // Save is enabled only while at least one toggle is pending, the same rule onStart
                // applies.
                if(tempList.size() > 0){
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }else{
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }

            }

            public CheckBox getIsFavoriteImageView() {
                return favoriteImageView;
            }

            public TextView getAccountNameTextView() {
                return accountNameTextView;
            }

            public TextView getAccountNumberTextView() {
                return accountNumberTextView;
            }
        }
    }

    public interface Callback {
        void onAvailableAccountsChanged();

        void onAvailableAccountsDialogCancel();
    }

    /**
     * Lets the adapter report whether rows accept clicks, either all rows together or by position.
     */
    interface RecyclerViewItemEnabler {
        boolean getItemEnabled(int position);

        boolean isAllItemsEnabled();
    }

    private void enableDialog(boolean enable) {
        // Locks or unlocks the rows together with both buttons, so nothing can change while a save
        // is pending.
        disableOrDisableRecyclerViewItems(enable);
        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enable);
    }
}
