/*
 * Lets the user choose the account a payment goes to, either by typing digits on an on-screen
 * numeric keyboard or pasting into the account field, or by picking a creditor from a list loaded
 * in the background. The typed number lives in the accountNo builder. Every input path edits it
 * and then calls changed() to refresh the keys, the confirm button, the field and the list. The
 * hosting activity must implement both Callback and EditDoneInterface. It receives account changes
 * and selections and drives the search bar, whose query filters the loaded creditors by name or
 * account id.
 */
package dk.daldelia.android.sharedpayment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

import java.util.ArrayList;
import java.util.List;

public class PaymentReceiverAccountFragment extends TaskManagerFragment<Void, CreditorListPaymentCard[]> implements SearchView.OnQueryTextListener {
    /**
     * Argument keys are prefixed with the class name so they do not clash with other entries in
     * the same Bundle.
     */
    private static final String DATA_CREDITOR_NAME = PaymentReceiverAccountFragment.class.getName() + ".CreditorName";
    private static final String DATA_ACCOUNT_NO = PaymentReceiverAccountFragment.class.getName() + ".AccountNo";

    /**
     * Digits of the receiving account. The keyboard, delete and paste handlers change it in place,
     * while a list selection and refreshData replace it. It is null until onActivityCreated unless
     * refreshData ran first, and changed() and isValid need it non-null.
     */
    private StringBuilder accountNo;
    private AccountNumberCopyPasteTextView accountTextView;
    private String creditorName;
    private String creditorNameShort;
    private String creditorMessage;
    private String debtorMessage;
    private String kid;
    private CreditorAdapter adapter;
    private EditDoneInterface doneListener;
    /**
     * Holds every creditor built in dataLoaded. searchList is rebuilt from it on each non-empty
     * query, and the adapter shows one list or the other.
     */
    private List<AccountCreditor> fullList = new ArrayList<>();
    private List<AccountCreditor> searchList = new ArrayList<>();
    private NumericKeyboard keyboard = null;

    private Callback listener;

    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {
        @Override
        public void textPasted(String s) {
        }

        // Typed or pasted text is cut to the formatter's length before it replaces the builder's
        // contents. For example, with a length of 11, a pasted 14-character string keeps its first
        // 11 characters.
        @Override
        public void textChanged(String s) {
            String updatedString;
            if (s.length() > getMaxLength()) {
                updatedString = s.substring(0, getMaxLength());
            } else {
                updatedString = s;
            }

            accountNo.delete(0, accountNo.length());
            accountNo.append(updatedString);
            changed();
        }
    };

    protected static Bundle newArgs(String accountNo, String creditorName) {
        Bundle bundle = new Bundle();
        bundle.putString(DATA_ACCOUNT_NO, accountNo);
        bundle.putString(DATA_CREDITOR_NAME, creditorName);
        return bundle;
    }

    /**
     * A non-empty number is formatted with the configured account formatter and any dots are
     * stripped, so only the formatter's other characters remain. An empty or null number is stored
     * as an empty string, and a null formatter result is stored as null.
     */
    public static PaymentReceiverAccountFragment newInstance(String accountNumber, String creditorName) {
        PaymentReceiverAccountFragment f = new PaymentReceiverAccountFragment();
        String formattedAccountNumber = "";
        if (!TextUtils.isEmpty(accountNumber)) {
            formattedAccountNumber = MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccount(accountNumber);
            if (formattedAccountNumber != null) formattedAccountNumber = formattedAccountNumber.replaceAll("\\.", "");
        }
        f.setArguments(newArgs(formattedAccountNumber, creditorName));
        return f;
    }

    /**
     * Casts the activity to both interfaces, so attaching to an activity that lacks either one
     * throws ClassCastException. Registering for search queries here means the search bar can call
     * back into this fragment before its view exists; onQueryTextChange copes by doing nothing
     * while no adapter is set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        doneListener = (EditDoneInterface) activity;
        listener = (Callback) activity;
        listener.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_account, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The field is filled from the arguments only while it is still null, so a number set
        // earlier by refreshData, or kept on this instance from an earlier view, is not
        // overwritten.
        if (accountNo == null) {
            String key;
            accountNo = new StringBuilder(TextUtils.isEmpty(getArguments().getString(key = DATA_ACCOUNT_NO)) ? "" : getArguments().getString(key));
        }
        if (creditorName == null) {
            //noinspection ConstantConditions
            creditorName = (getArguments().getString(DATA_CREDITOR_NAME));
        }

        // The account field reports text edits through the inner listener and offers a copy/paste
        // context menu.
        accountTextView = (AccountNumberCopyPasteTextView) getView().findViewById(R.id.account);
        accountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        registerForContextMenu(accountTextView);

        //noinspection all
        keyboard = ((NumericKeyboard) getView().findViewById(R.id.numericKeyboard));
        keyboard.setListener(new NumericPadListener());
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap removes the last digit and forgets the chosen creditor. The activity
                // receives the number only while it is still long enough to be valid, otherwise
                // null.
                if (accountNo.length() != 0){
                    accountNo.deleteCharAt(accountNo.length() - 1);
                    creditorName = null;
                    listener.onToAccountChanged(isValid() ? accountNo.toString() : null);
                    changed();
                }
            }
        });
        // A long press clears the whole number. Returning true consumes the press, so the
        // single-tap handler does not also run.
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (accountNo.length() != 0){
                    accountNo.delete(0, accountNo.length());
                    creditorName = null;
                    listener.onToAccountChanged(null);
                    changed();
                }
                return true;
            }
        });

        // Both the expand button and the account field toggle the keyboard between visible and
        // gone.
        getView().findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });

        getView().findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });

        //noinspection ConstantConditions
        ((ListView) getView().findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a row replaces accountNo with the creditor's id, stores all of that
            // creditor's details, and passes them together to the activity. Rows whose id is null
            // are ignored.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String newAccountNumber = adapter.getItem(position).getId();
                if (newAccountNumber == null) return;
                if (!newAccountNumber.equals(accountNo)) {
                    accountNo = new StringBuilder(newAccountNumber);
                    AccountCreditor creditor = adapter.getItem(position);

                    listener.onToAccountSelected(accountNo.toString(), creditorName = creditor.getOwnName(),
                            creditorNameShort = creditor.getCreditorName(), kid = creditor.getKid(),
                            creditorMessage = creditor.getCreditorMessage(), debtorMessage = creditor.getDebtorMessage());
                    changed();
                }
            }
        });
        // If the list finished loading before this view existed, the adapter kept on the fragment
        // is attached to the new ListView.
        if (adapter != null) {
            setAdapter(adapter);
        }
        changed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isRunning()) showProgressIndicator();
    }

    /**
     * Numeric keys stay enabled only while there are fewer digits than the formatter length; with
     * a length of 10, the tenth digit disables them. The confirm button follows isValid. The field
     * is then redrawn, and the list is notified so its radio buttons follow creditorName.
     */
    private void changed() {
        keyboard.enableNumericKeys(accountNo.length() < getBankConfiguration().getAccountIdFormatter().getLength());
        keyboard.getPrimaryButton().setEnabled(isValid());
        String text = accountNo.toString();
        accountTextView.updateInnerText(text);
        accountTextView.updateTextView();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setAdapter(CreditorAdapter a) {
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(a);

        //when have no data then show the keyboard
        if(a.creditors.size() == 0){
            showKeyboard();
       }
    }

    /**
     * At least the formatter length counts as complete. Longer values can arrive through
     * refreshData or a list id, and they still count as valid.
     */
    private boolean isValid() {
        return accountNo.length() >= getBankConfiguration().getAccountIdFormatter().getLength();
    }




    @Override
    protected TaskProvider<Void, CreditorListPaymentCard[]> getTaskProvider() {
        // The inner listener forwards success, done and cancel to the task framework's listener
        // unchanged.
        return new TaskProvider<Void, CreditorListPaymentCard[]>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, CreditorListPaymentCard[]> loadData(final AbstractResponseListener<CreditorListPaymentCard[]> listener) {
                return TransferService.getCreditorPaymentCardList(new AbstractResponseListener<CreditorListPaymentCard[]>(PaymentReceiverAccountFragment.this) {
                    @Override
                    public void success(CreditorListPaymentCard[] result) {
                        listener.success(result);
                    }

                    @Override
                    public void done() {
                        listener.done();
                    }

                    @Override
                    public void cancel() {
                        listener.cancel();
                    }

                    // Network errors are not passed on to the outer listener, so no error dialog is
                    // shown and dataLoaded is not called for this request.
                    @Override
                    public void error(NetworkError networkError, CreditorListPaymentCard[] cachedResponse) {

                    }
                });

            }

            // Turns every card's payments into one creditor per payment. The name is the card name
            // alone when the description is empty or equal to it; otherwise it is "name
            // (description)", so card "Water" with description "House 2" gives "Water (House 2)".
            // New entries are appended to fullList, and the fresh adapter makes isLoaded true.
            @Override
            public void dataLoaded(CreditorListPaymentCard[] paymentCardCreditorCards) {
                for(CreditorListPaymentCard paymentCard : paymentCardCreditorCards){
                    CreditorPayment<PaymentResourceCreditorPaymentCard>[] paymentList = paymentCard.getPayments();

                    for (CreditorPayment<PaymentResourceCreditorPaymentCard> payment : paymentList) {
                        String creditorName;
                        if (paymentCard.getName().equals(payment.getDescription()) || TextUtils.isEmpty(payment.getDescription()))
                            creditorName = paymentCard.getName();
                        else
                            creditorName = String.format("%s (%s)", paymentCard.getName(), payment.getDescription());

                        AccountCreditor accountCreditor = new AccountCreditor(payment.getCreditorResource().getId(), creditorName,
                                paymentCard.getName(), payment.getCreditorResource().getDebtorIdentifier(),
                                payment.getCreditorResource().getMessage(), payment.getDebtorResource().getMessage());

                        fullList.add(accountCreditor);
                    }
                }
                setAdapter(adapter = new CreditorAdapter(fullList));
            }
        };
    }

    /**
     * Counts as loaded once an adapter exists, and only dataLoaded creates one.
     */
    @Override
    protected boolean isLoaded() {
        return adapter != null;
    }

    /**
     * The expand button's icon is swapped to match the keyboard's state.
     */
    private void showKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
        keyboard.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        keyboard.setVisibility(View.GONE);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting a query only asks the activity to clear the search bar. The current filter
        // stays until the text changes.
        listener.clearSearchBar();
        return true;
    }

    /**
     * Does nothing before the data has loaded. An empty query restores the full list and returns
     * false. Any other query rebuilds searchList from rows whose name contains it, ignoring case,
     * or whose id contains it exactly as typed; "el" matches "Electric", and "1234" matches id
     * "0012345".
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            if (TextUtils.isEmpty(newText)) {
                adapter.setData(fullList);
                adapter.notifyDataSetChanged();
                return false;
            } else {
                searchList.clear();

                for (AccountCreditor data : fullList) {
                    if (data.getOwnName().toLowerCase().contains(newText.toLowerCase())) {
                        searchList.add(data);
                    } else if (data.getId() != null && data.getId().contains(newText)) {
                        searchList.add(data);
                    }
                }
                adapter.setData(searchList);
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return true;
    }

    /**
     * Only replaces the fields. It neither redraws nor notifies the activity, so the screen picks
     * up the new number at the next changed() call, such as the one in onActivityCreated.
     */
    public void refreshData(String tmpAccountNumber, String creditorName) {
        if (!TextUtils.isEmpty(tmpAccountNumber)) {
            accountNo = new StringBuilder(tmpAccountNumber);
        } else {
            accountNo = new StringBuilder("");
        }
        this.creditorName = creditorName;
    }

    /**
     * Hiding the page resets the filter to the full list. The activity's search bar is enabled
     * only while this page is visible, and listener is still null before onAttach.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            onQueryTextChange("");
        }
        if (listener != null) {
            listener.enableSearchBar(isVisibleToUser);
        }
    }

    /**
     * Records the account field as the shared copy/paste target before adding the copy and paste
     * items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        sObjectWithCopyPaste = accountTextView;
        menu.add(Menu.FIRST, R.id.action_copy, Menu.NONE, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, Menu.NONE, R.string.app_paste_action);
    }

    /**
     * Copy and paste items are handled by the account field only when it is the recorded target;
     * other selections go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (sObjectWithCopyPaste != null && accountTextView != null
                && sObjectWithCopyPaste.hashCode() == accountTextView.hashCode()) {
            return accountTextView.handleAction(item.getItemId());
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows whichever list it was given without copying it. After setData, callers must call
     * notifyDataSetChanged themselves.
     */
    private class CreditorAdapter extends BaseAdapter {
        private List<AccountCreditor> creditors;

        CreditorAdapter(List<AccountCreditor> data) {
            this.creditors = data;
        }

        public void setData(List<AccountCreditor> result) {
            creditors = result;
        }

        @Override
        public int getCount() {
            return creditors == null ? 0 : creditors.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public AccountCreditor getItem(int position) {
            return this.creditors.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_two_lines_item, parent, false);

            // A row's radio button is checked when its name equals creditorName, so typing or
            // deleting a digit clears every mark.
            AccountCreditor accountCreditor = getItem(position);
            ((RadioButton) ViewHolder.get(convertView, R.id.selected)).setChecked(accountCreditor.getOwnName().equals(creditorName));

            ViewHolder.getTextView(convertView, R.id.primaryLeft).setText(accountCreditor.getOwnName());
            ViewHolder.getTextView(convertView, R.id.primaryRight).setText(R.string.payment_creditors_action);
            // The second line shows the creditor's id in the configured account format.
            ViewHolder.getTextView(convertView, R.id.secondaryLeft).setText(getBankConfiguration().getAccountIdFormatter().formatAccount(accountCreditor.getId()));
            return convertView;
        }

    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {
        @Override
        public void onNumericPressed(int number, String letters, String tag) {
            // A key press appends one digit, drops the selected creditor's details, and then reports
            // the number. The number is formatted for the API once valid, and null before that.
            accountNo.append(number);
            creditorName = null;
            creditorNameShort = null;
            kid = null;
            creditorMessage = null;
            debtorMessage = null;
            changed();
            listener.onToAccountChanged(isValid() ? getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(accountNo.toString()) : null);
        }

        @Override
        public void onNumericLongPressed(int number, String letters, String tag) {
            // Do nothing.
        }

        /**
         * The secondary key lets the activity finish editing or move to the next step.
         */
        @Override
        public void onSecondaryPressed() {
            doneListener.onEditDoneOrNext();
        }

        @Override
        public void onSecondaryLongPressed() {
            // Do nothing.
        }

        /**
         * Sends the current number with any creditor details still held. After a digit is typed or
         * deleted, those details are null.
         */
        @Override
        public void onPrimaryPressed() {
            listener.onToAccountSelected(accountNo.toString(), creditorName, creditorNameShort, kid, creditorMessage, debtorMessage);
        }
    }

    /**
     * Uses the same length as the isValid threshold and the numeric-key cut-off.
     */
    private int getMaxLength() {
        return getBankConfiguration().getAccountIdFormatter().getLength();
    }

    /**
     * Contract the hosting activity must implement: it receives account changes and selections and
     * controls the search bar on this fragment's behalf.
     */
    public interface Callback {
        void onToAccountChanged(String toAccount);

        void onToAccountSelected(String toAccount, String toName, String creditorNameShort, String kid, String creditorMessage, String debtorMessage);

        void setOnQueryTextListener(SearchView.OnQueryTextListener listener);

        void enableSearchBar(boolean visibile);

        void clearSearchBar();
    }
}
