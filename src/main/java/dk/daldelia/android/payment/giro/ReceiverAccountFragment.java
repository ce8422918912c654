/*
 * Lets the user enter or pick the account a giro payment goes to. Digits typed on an on-screen
 * numeric keyboard go into an account text view, while a background task loads the user's known
 * creditors into a list the user can tap instead. Every path updates the same fields: the giro
 * type (PG or BG), the typed number and the account name. Each change is reported to the hosting
 * activity through Callback, and the list is then redrawn so its radio marks follow the current
 * selection. State comes from the fragment arguments on first creation and from the saved-instance
 * bundle afterwards, and that bundle also carries the loaded creditor list.
 */
package dk.daldelia.android.payment.giro;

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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.NumberTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

import java.util.ArrayList;

/**
 * The task takes no input and yields the array of creditor lists that fills the selection list.
 */
public class ReceiverAccountFragment extends TaskManagerFragment<Void, CreditorListPaymentCard[]> {
    /**
     * Bundle keys are prefixed with the class name so they cannot clash with other entries in the
     * same arguments or saved-state bundle.
     */
    private static final String DATA_ACCOUNT_NO = ReceiverAccountFragment.class.getName()
            + ".accountNo";
    private static final String DATA_ACCOUNT_NAME = ReceiverAccountFragment.class.getName()
            + ".mAccountName";
    private static final String DATA_TYPE = ReceiverAccountFragment.class.getName()
            + ".type";
    private static final String DATA_SHOW_KEYBOARD = ReceiverAccountFragment.class.getName()
            + ".showKeyboard";
    private static final String DATA_CREDITOR_LIST = ReceiverAccountFragment.class.getName()
            + ".creditorList";

    private CreditorAdapter mAdapter;
    private Callback mCallback;
    /**
     * Flattened, filtered creditor payments shared by the adapter, isLoaded and
     * onSaveInstanceState; null until loaded or restored from state.
     */
    private ArrayList<CreditorPayment<PaymentResourceCreditorPaymentCard>> mCreditors;
    private AccountNumberCopyPasteTextView mAccountTextView;
    /**
     * Stays null until onActivityCreated first fills it, which is how that method tells a first
     * setup from a view rebuilt on the same instance.
     */
    private String mAccountName;
    private CreditorType mGiroType;
    /**
     * Saved with the instance state so onResume can reopen the keyboard after a rebuild.
     */
    private boolean isShowingKeyboard = false;
    private GiroActivity.State mGiroState;
    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {

        @Override
        public void textChanged(String newText) {

            String tmp = newText;

            // Input longer than the configured account length is cut down, so with a maximum of 10
            // an eleven-digit paste keeps its first 10 digits.
            if(newText.length() > getMaxLength()) {
                tmp = newText.substring(0, getMaxLength());
            }

            // The truncated text is written back before the name lookup so the host and the list
            // see the same number the view shows.
            mAccountTextView.updateInnerText(tmp);
            mAccountTextView.updateTextView();

            accountInfoChanged();
        }

        @Override
        public void textPasted(String newText) {
        }

    };

    /**
     * Null account number and name become empty strings, and a null type is replaced by the
     * default from the giro configuration.
     */
    public static ReceiverAccountFragment newInstance(String accountNo,
                                                      String accountName, CreditorType type) {
        Bundle bundle = new Bundle();
        bundle.putString(DATA_ACCOUNT_NO, accountNo == null ? "" : accountNo);
        bundle.putString(DATA_ACCOUNT_NAME, accountName == null ? "" : accountName);
        bundle.putSerializable(DATA_TYPE, type == null ? getDefaultCreditorType() : type);
        ReceiverAccountFragment fragment = new ReceiverAccountFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns BG only when BG is enabled and PG is not; every other combination, including neither
     * enabled, gives PG.
     */
    private static CreditorType getDefaultCreditorType() {
        GiroActivity.State state = PaymentConfigurationProvider.getPaymentConfiguration().getGiroState();
        if (state.isPgEnabled() || state.isBgEnabled()) {
            if (state.isPgEnabled()) {
                if (state.isBgEnabled()) {
                    return CreditorType.PG;
                } else {
                    return CreditorType.PG;
                }
            } else {
                return CreditorType.BG;
            }
        } else {
            return CreditorType.PG;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws ClassCastException.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_giro_account_se, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGiroState = PaymentConfigurationProvider.getPaymentConfiguration().getGiroState();

        final NumericKeyboard keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);

        // The primary button is labelled "next" and the secondary "done"; NumericPadListener maps
        // them to onToAccountSelected and onEditDoneOrNext.
        keyboard.getPrimaryButton().setText(R.string.keyboard_next_action);
        keyboard.getPrimaryButton().setEnabled(true);
        keyboard.getSecondaryButton().setText(R.string.keyboard_done_action);
        keyboard.getSecondaryButton().setEnabled(true);

        ((NumericKeyboard) getView().findViewById(R.id.numericKeyboard)).setListener(new NumericPadListener());

        mAccountTextView = (AccountNumberCopyPasteTextView)findViewById(dk.daldelia.android.sharedpayment.R.id.account);
        mAccountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        mAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the account field toggles the numeric keyboard.
                if(keyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                }
                else {
                    expandKeybord();
                }
            }
        });

        // Long-pressing the account field opens the copy/paste menu built in onCreateContextMenu.
        registerForContextMenu(mAccountTextView);

        Bundle savedState;
        boolean doCreate = false;

        // Arguments are read on first creation and the saved bundle after a rebuild; when the same
        // instance only gets a new view, the fields are kept as they are.
        if (mAccountName == null) {
            if (savedInstanceState == null) {
                savedState = getArguments();
            }
            else {
                savedState = savedInstanceState;
                // Only the saved-state path builds an adapter at this point, because the creditor
                // list comes back with the bundle rather than from a new load.
                doCreate = true;
            }

            mAccountName = (String)getSerializable(DATA_ACCOUNT_NAME, savedState);
            setGiroType((CreditorType)getSerializable(DATA_TYPE, savedState));
            mAccountTextView.updateInnerText((String)getSerializable(DATA_ACCOUNT_NO, savedState));
            mAccountTextView.updateTextView();
            isShowingKeyboard = savedState.getBoolean(DATA_SHOW_KEYBOARD, false);
            // The list is null if it was never loaded before the state was saved.
            mCreditors = (ArrayList<CreditorPayment<PaymentResourceCreditorPaymentCard>>) savedState.getSerializable(DATA_CREDITOR_LIST);

            if (doCreate) {
                // The no-argument adapter leaves mCreditors untouched, so it shows the restored
                // list.
                mAdapter = new CreditorAdapter();
            }
        }

        // Reapplies the type so that a rebuilt view gets the number formatter and radio state
        // again, even when the setup block above was skipped.
        setGiroType(mGiroType);

        ((ListView) getView().findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A tapped row copies its number, name and type into the fields, reports them to
                // the host, and then signals that the account is chosen.
                mAccountName = mAdapter.getAccountName(i);
                setGiroType(mAdapter.getGiroType(i));
                mAccountTextView.updateInnerText(mAdapter.getAccountNumber(i));
                mAccountTextView.updateTextView();
                mCallback.onToAccountChanged(mAdapter.getAccountNumber(i), mAdapter.getAccountName(i), mAdapter.getGiroType(i));
                mCallback.onToAccountSelected();

                changed();
            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeletedClicked();
            }
        });

        findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpandClicked();
            }
        });

        ((RadioButton) findViewById(R.id.giro_pg)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the PG button selects PG and unchecking it selects BG, after which the
                // host is told about the account again.
                setGiroType(isChecked ? CreditorType.PG : CreditorType.BG);
                accountInfoChanged();
            }
        });

        // No adapter exists yet on a fresh start; it is attached later in dataLoaded.
        if (mAdapter != null) {
            setAdapter(mAdapter);
        }
    }

    public void onResume() {
        super.onResume();

        // A creditor load still running from before a rebuild gets its progress indicator back.
        if (isRunning()) {
            showProgressIndicator();
        }

        if (isShowingKeyboard) {
            expandKeybord();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATA_ACCOUNT_NAME, mAccountName);
        // The raw inner text is stored, and setGiroType rebuilds the formatting on restore.
        outState.putString(DATA_ACCOUNT_NO, mAccountTextView.getInnerText());
        outState.putSerializable(DATA_TYPE, getGiroType());
        outState.putBoolean(DATA_SHOW_KEYBOARD, isShowingKeyboard);
        outState.putSerializable(DATA_CREDITOR_LIST, mCreditors);
    }

    /**
     * Notified when the account information has changed
     */
    private void accountInfoChanged() {

        CreditorType type = getGiroType();
        String accountNo = mAccountTextView.getInnerText();
        // When a name is set and the list contains an entry with exactly this number, name and
        // type, that name is kept. Otherwise the name is looked up by type and number.
        if (!TextUtils.isEmpty(mAccountName) && mAdapter != null && mAdapter.hasCreditor(getSelectedCreditor())) {
            mCallback.onToAccountChanged(accountNo, mAccountName, type);
            changed();
        }
        else {
            String creditorName = mAdapter == null ? null
                    : mAdapter.getCreditorName(type, accountNo);
            if (creditorName != null) {
                // A found name replaces mAccountName. When no name is found, the host gets an
                // empty name but mAccountName keeps its old value.
                mAccountName = creditorName;
            }
            else {
                creditorName = "";
            }
            mCallback.onToAccountChanged(accountNo, creditorName, type);
            changed();
        }
    }

    private String getSelectedCreditor() {
        // Builds the same key as getCreditorId, so number "1234", name "Shop" and type PG give
        // "1234Shop" followed by PG's toString().
        return mAccountTextView.getInnerText() + mAccountName + getGiroType().toString();
    }

    /**
     * Reads its rows from the outer mCreditors field rather than from its own copy.
     */
    private class CreditorAdapter extends BaseAdapter {

        CreditorAdapter(
                Creditor<PaymentResourceCreditorPaymentCard>[] c) {
            // Each creditor's payments are flattened into one list, and each payment gets its
            // creditor's name.
            mCreditors = new ArrayList<CreditorPayment<PaymentResourceCreditorPaymentCard>>();
            for (Creditor<PaymentResourceCreditorPaymentCard> creditor : c) {
                for (CreditorPayment<PaymentResourceCreditorPaymentCard> payment : creditor.getPayments()) {
                    // A BG payment is kept only if BG is enabled and a PG payment only if PG is
                    // enabled; payments of any other type always pass.
                    if ((mGiroState.isBgEnabled() || !payment.getCreditorResource().getCreditorType().name().equals(CreditorType.BG.name())) &&
                            (mGiroState.isPgEnabled() || !payment.getCreditorResource().getCreditorType().name().equals(CreditorType.PG.name()))) {
                        payment.setCreditorName(creditor.getName());
                        mCreditors.add(payment);
                    }
                }
            }
        }

        /**
         * Used after a restore, when mCreditors already holds the saved list.
         */
        public CreditorAdapter() { }

        @Override
        public int getCount() {
            return mCreditors == null ? 0 : mCreditors.size();
        }

        @Override
        public CreditorPayment<PaymentResourceCreditorPaymentCard> getItem(int i) {
            return mCreditors.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled row views are reused; the row's radio is checked when its key equals the
            // current selection's key.
            if (view == null) {
                view = getActivity().getLayoutInflater()
                        .inflate(R.layout.wizard_select_two_lines_item, viewGroup, false);
            }
            ((RadioButton) ViewHolder.get(view, R.id.selected))
                    .setChecked(getId(i).equals(getSelectedCreditor()));
            ViewHolder.getTextView(view, R.id.primaryLeft).setText(getAccountName(i));
            ViewHolder.getTextView(view, R.id.primaryRight).setText(R.string.giro_creditors_action);
            ViewHolder.getTextView(view, R.id.secondaryLeft).setText(getGiroType(i)
                    .formatAccount(getAccountNumber(i)));

            return view;
        }

        /**
         * The row key is number plus display name plus type, matching getSelectedCreditor.
         */
        private String getId(int position) {
            return getCreditorId(getAccountNumber(position), getAccountName(position),
                    getGiroType(position));
        }

        private String getAccountNumber(int position) {
            CreditorPayment<PaymentResourceCreditorPaymentCard> payment = getItem(position);
            return payment.getCreditorResource().getId();
        }

        /**
         * The payment's creditor name is preferred over the resource's, and a differing non-empty
         * description is appended, so "Shop" with "Rent" shows "Shop (Rent)".
         */
        private String getAccountName(int position) {

            String tmp = null;
            if(getItem(position).getCreditorName() != null) {
                tmp = getItem(position).getCreditorName();
            } else {
                tmp =  getItem(position).getCreditorResource().getCreditorName();
            }

            String tmp2 = getItem(position).getDescription();

            if(tmp != null && !TextUtils.isEmpty(tmp2) && !tmp2.equals(tmp)) {
                return String.format("%s (%s)", tmp, tmp2);
            }
            else {
                return tmp;
            }
        }

        private CreditorType getGiroType(int position) {
            return getItem(position).getCreditorResource().getCreditorType();
        }

        /**
         * Compares against the display names from getAccountName, so a typed name matches only if
         * it equals that full text.
         */
        private boolean hasCreditor(String creditorId) {
            if (mCreditors == null) {
                return false;
            }
            for (int i = 0; i < mCreditors.size(); i++) {
                String id = getId(i);
                if (id.equals(creditorId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the display name of the first row with the same type and number, or null on a
         * null argument or when no row matches.
         */
        private String getCreditorName(CreditorType accountType, String accountNo) {
            if (mCreditors == null || accountType == null || accountNo == null) {
                return null;
            }
            for (int i = 0; i < mCreditors.size(); i++) {
                CreditorType type = getGiroType(i);
                String no = getAccountNumber(i);
                if (type != null && type == accountType && no != null && no.equals(accountNo)) {
                    return getAccountName(i);
                }
            }
            return null;
        }
    }

    private String getCreditorId(String accountNo, String accountName, CreditorType type) {
        return accountNo + accountName + type.toString();
    }

    /**
     * The formatter captures the type, so the account text is reformatted for the new type. A null
     * type checks the BG button.
     */
    private void setGiroType(final CreditorType giroType) {
        mGiroType = giroType;
        mAccountTextView.setNumberFormatter(new NumberTextView.NumberFormatter() {
            @Override
            public String getFormatedText(String text) {
                return giroType.formatAccount(text);
            }
        });
        // While the giro_pg button is unchecked, checking it here fires its change listener once
        // that listener is registered, which runs setGiroType and accountInfoChanged again.
        if (giroType == CreditorType.PG) {
            ((RadioButton) findViewById(R.id.giro_pg)).setChecked(true);
        }
        else {
            ((RadioButton) findViewById(R.id.giro_bg)).setChecked(true);
        }
    }

    private CreditorType getGiroType() {
        return mGiroType;
    }

    private void onDeletedClicked() {
        mAccountTextView.deleteChar();
    }

    /**
     * Shows the keyboard if it is hidden; otherwise hides it.
     */
    private void onExpandClicked() {

        if(expandKeybord()) {
            return;
        }

        hideKeyboard();
    }

    /**
     * Returns false without changes when the keyboard is already visible.
     */
    private boolean expandKeybord() {

        if(findViewById(R.id.numericKeyboard).getVisibility() == View.VISIBLE) {
            return false;
        }

        isShowingKeyboard = true;
        findViewById(R.id.numericKeyboard).setVisibility(View.VISIBLE);
        findViewById(R.id.giro_pgbg_layout).setVisibility(View.VISIBLE);

        // Only the giro types enabled in the configuration are offered.
        findViewById(R.id.giro_bg).setVisibility(mGiroState.isBgEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.giro_pg).setVisibility(mGiroState.isPgEnabled() ? View.VISIBLE : View.GONE);

        ((ImageButton)getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
        // While the keyboard is open, a long press on the expand button clears the whole account
        // number.
        findViewById(R.id.expand).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mAccountTextView.deleteAll();
                return true;
            }
        });

        return true;
    }

    private boolean hideKeyboard() {

        if(findViewById(R.id.numericKeyboard).getVisibility() != View.VISIBLE) {
            return false;
        }

        isShowingKeyboard = false;
        findViewById(R.id.numericKeyboard).setVisibility(View.GONE);
        findViewById(R.id.giro_pgbg_layout).setVisibility(View.GONE);

        ((ImageButton)getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        // Turns off the clear-all long press that expandKeybord set up.
        findViewById(R.id.expand).setLongClickable(false);

        return true;
    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {

        @Override
        public void onNumericPressed(int value, String primaryValue, String searchValue) {
            // Each digit is appended to the account text, which triggers the inner-text listener
            // with its truncation and name lookup.
            mAccountTextView.addText(String.valueOf(value));
        }

        @Override
        public void onNumericLongPressed(int value, String primaryValue, String searchValue) {

        }

        @Override
        public void onPrimaryPressed() {
            mCallback.onToAccountSelected();
        }

        @Override
        public void onSecondaryPressed() {
            mCallback.onEditDoneOrNext();
        }

        @Override
        public void onSecondaryLongPressed() {

        }
    }

    /**
     * Implemented by the host activity, which receives every account change and the final
     * selection.
     */
    public interface Callback extends EditDoneInterface {

        void onToAccountChanged(String accountNo, String name, CreditorType type);

        void onToAccountSelected();
    }

    /**
     * A redraw lets getView re-evaluate which row's radio is checked.
     */
    private void changed() {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setAdapter(CreditorAdapter adapter) {
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
    }

    @Override
    protected TaskProvider<Void, CreditorListPaymentCard[]> getTaskProvider() {
        return new TaskProvider<Void, CreditorListPaymentCard[]>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, CreditorListPaymentCard[]> loadData(
                    AbstractResponseListener<CreditorListPaymentCard[]> responseListener) {
                // Fetches the user's creditor payment-card lists through TransferService.
                return TransferService.getCreditorPaymentCardList(responseListener);
            }

            @Override
            public void dataLoaded(CreditorListPaymentCard[] loadedData) {
                // A new adapter rebuilds mCreditors from the loaded data and replaces the list's
                // adapter.
                setAdapter(mAdapter = new CreditorAdapter(loadedData));
            }
        };
    }

    @Override
    protected boolean isLoaded() {
        // Reports loaded once mCreditors is set, whether by the adapter constructor or by a
        // restore from the saved state.
        return mCreditors != null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Marks the account view as the copy/paste target that onContextItemSelected checks.
        sObjectWithCopyPaste = mAccountTextView;

        menu.add(Menu.FIRST, dk.daldelia.android.sharedpayment.R.id.action_copy, Menu.NONE, dk.daldelia.android.sharedpayment.R.string.app_copy_action);
        menu.add(Menu.FIRST, dk.daldelia.android.sharedpayment.R.id.action_paste, Menu.NONE, dk.daldelia.android.sharedpayment.R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu actions go to the account view only when it is the recorded target, compared by
        // hash code; other items go to the superclass.
        if ( sObjectWithCopyPaste != null && mAccountTextView != null && sObjectWithCopyPaste.hashCode() == mAccountTextView.hashCode() && mAccountTextView != null) {
            return mAccountTextView.handleAction(item.getItemId());
        }
        return super.onContextItemSelected(item);
    }

    private int getMaxLength(){
        // The limit is the length of the bank configuration's account-id format, which the text
        // listener enforces.
        return getBankConfiguration().getAccountIdFormatter().getLength();
    }
}
