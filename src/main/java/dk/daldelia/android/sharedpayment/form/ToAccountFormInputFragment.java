/*
 * Lets the user choose a receiving account by typing its number on an on-screen numeric keypad or
 * by picking a listed account or creditor, and reports the choice through getListener. Digits go
 * into the copy-paste text view, whose change listener trims overlong input, notifies the listener
 * and calls changed(). changed() then updates the keypad limits, the OK button and the formatted
 * display. A creditor name travels with the selection, and any manual edit clears it. Creditors
 * are loaded once after shared-agreement accounts arrive, with a load-more indicator shown
 * meanwhile.
 */
package dk.daldelia.android.sharedpayment.form;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.keyboard.OnNumberPressedListenerHelper;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.AccountCreditor;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

public class ToAccountFormInputFragment extends AbstractToAccountFormInputFragment {

    /**
     * Stored in the same arguments Bundle as the inherited account-number keys; its prefix is the
     * abstract parent's class name.
     */
    private final static String DATA_CREDITOR_NAME = AbstractToAccountFormInputFragment.class.getName() + "DATA_CREDITOR_NAME";
    private AccountNumberCopyPasteTextView mAccountTextView;
    /**
     * Assigned in onActivityCreated before changed() first runs, since changed() enables keys and
     * the OK button on it.
     */
    private NumericKeyboard mKeyboard = null;
    /**
     * Creditor name tied to the current number; null means the number was typed or edited by hand,
     * or the chosen account is not a creditor.
     */
    private String mCreditorName;

    /**
     * The receiver number and creditor name kept here are what the Cancel button sends back.
     */
    public static ToAccountFormInputFragment newInstance(String senderAccountNumber, String accountNumber, String creditorName) {
        Bundle arguments = new Bundle();
        arguments.putString(DATA_RECEIVER_ACCOUNT_NO, accountNumber);
        arguments.putString(DATA_SENDER_ACCOUNT_NO, senderAccountNumber);
        arguments.putString(DATA_CREDITOR_NAME, creditorName);

        ToAccountFormInputFragment fragment = new ToAccountFormInputFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toaccount_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read from the arguments only when no name is held yet, so a name already set on this
        // instance is kept when the view is recreated.
        if (mCreditorName == null) {
            mCreditorName = getArguments().getString(DATA_CREDITOR_NAME);
        }

        mAccountTextView = (AccountNumberCopyPasteTextView) getView().findViewById(R.id.account);
        mAccountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        // Tapping the account field toggles the keypad; mKeyboard is assigned further down in this
        // method, before any tap can arrive.
        mAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyboard.getVisibility() == FrameLayout.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });
        // Enables the copy and paste menu built in onCreateContextMenu.
        registerForContextMenu(mAccountTextView);


        mKeyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        mKeyboard.setListener(new NumericPadListener());
        configureOKButton();
        configureCancelButton();
        configureDeleteButton();

        getView().findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyboard.getVisibility() == FrameLayout.VISIBLE) {
                    hideKeyboard();
                } else {
                    showKeyboard();
                }
            }
        });

        // Saved state takes priority over the arguments, so a number stored under the receiver key
        // in saved state replaces the one first passed in.
        Bundle savedData = savedInstanceState;
        if (savedData == null) {
            savedData = getArguments();
        }
        String accountNo = savedData.getString(DATA_RECEIVER_ACCOUNT_NO);
        if (!TextUtils.isEmpty(accountNo)) {
            mAccountTextView.setInnerText(accountNo);
        }

        // Syncs the keypad, OK button and formatted text with whatever was restored, even when
        // nothing was.
        changed();
    }

    /**
     * Called on any changes to the view (typically to/from input)
     */
    private void changed() {
        boolean tooLong = false;
        // Once the raw digits reach the formatter's full length, the digit keys are disabled so no
        // more can be typed.
        if (mAccountTextView.getInnerText().length() >= getBankConfiguration().getAccountIdFormatter().getLength()) {
            tooLong = true;
        }
        mKeyboard.enableNumericKeys(!tooLong);

        boolean valid = false;
        // OK is enabled once there are enough digits for the registration number plus the shortest
        // allowed account number; for example, a 4-digit registration part and a 6-digit minimum
        // need 10 digits.
        if (mAccountTextView.getInnerText().length() >= getBankConfiguration().getAccountIdFormatter().getRegNoLength() + getBankConfiguration().getAccountIdFormatter().getMinimumAccountNoLength()) {
            valid = true;
        }
        mKeyboard.getPrimaryButton().setEnabled(valid);

        // The view shows the formatted number while the inner text keeps the raw digits.
        String text = getBankConfiguration().getAccountIdFormatter().formatAccount(mAccountTextView.getInnerText());
        mAccountTextView.setText(text);
        getAccountAdapter().notifyDataSetChanged();
    }

    private void showKeyboard() {
        ((ImageButton)getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);
        mKeyboard.setVisibility(FrameLayout.VISIBLE);
    }

    private void hideKeyboard() {
        ((ImageButton)getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        // GONE rather than INVISIBLE, so the keypad gives up its space in the layout.
        mKeyboard.setVisibility(FrameLayout.GONE);
    }

    private class NumericPadListener extends OnNumberPressedListenerHelper {

        @Override
        public void onNumericPressed(int number, String layout, String subLayout) {
            // Entering a number removes the creditor name
            mCreditorName = null;
            mAccountTextView.addText(String.valueOf(number));
        }
    }

    private void configureOKButton() {
        mKeyboard.getPrimaryButton().setText(R.string.app_ok_action);
        mKeyboard.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Only the raw inner text is used as the account id; it is passed on with the
                // current creditor name after the keypad is hidden.
                AccountImpl account = new AccountImpl();
                account.setId(mAccountTextView.getInnerText());
                getListener().onToAccountSelected(account.getId(), mCreditorName);
            }
        });
    }

    private void configureCancelButton() {
        mKeyboard.getSecondaryButton().setText(R.string.app_cancel_action);
        mKeyboard.getSecondaryButton().setEnabled(true);
        mKeyboard.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Cancel discards edits by re-sending the receiver number and creditor name from
                // newInstance, and only then signals cancellation.
                String accountNumber = (String) getArguments().getSerializable(DATA_RECEIVER_ACCOUNT_NO);
                AccountImpl account = new AccountImpl();
                account.setId(accountNumber);
                getListener().onToAccountSelected(account.getId(), getArguments().getString(DATA_CREDITOR_NAME));
                getListener().onCancelled();
            }
        });
    }

    private void configureDeleteButton() {
        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting removes the creditor name
                mCreditorName = null;
                mAccountTextView.deleteChar();
            }
        });
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Deleting removes the creditor name
                mCreditorName = null;
                mAccountTextView.deleteAll();
                return true;
            }
        });
    }

    @Override
    String getmCreditorName() {
        return mCreditorName;
    }

    @Override
    String getSelectedAccountId() {
        // Null before the view is created; otherwise the bank's formatter converts the raw digits
        // to the id format used for the API.
        return mAccountTextView == null ? null : getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(mAccountTextView.getInnerText());
    }

    @Override
    void accountsLoaded() {
        // With no accounts to pick from, the keypad is opened so a number can be typed.
        if (getAccountAdapter().getListItems().size() == 0) {
            showKeyboard();
        }
    }

    @Override
    void sharedAgreementAccountsLoaded() {
        // Creditors are requested only until they are loaded; after that this only hides the
        // load-more indicator.
        if (!creditorsLoaded()) {
            loadCreditors();
        } else {
            hideLoadmore();
        }
    }

    private void loadCreditors() {
        // Skips the request while a load is already showing the indicator, so two loads never
        // overlap.
        if(isLoadmoreRunning()) {
            return;
        }
        
        showLoadmore(R.string.account_loadCreditors_label);

        TransferService.getCreditorTransferList(new AbstractResponseListener<CreditorListTransfer[]>(this) {

            @Override
            public void success(CreditorListTransfer[] creditors) {
                setCreditors(creditors);
            }

            @Override
            public void done() {
                super.done();

                hideLoadmore();
            }
        });
    }

    @Override
    void onAccountSelected(Account account) {
        // A non-creditor account clears any creditor name
        if (account instanceof AccountCreditor) {
            // Picking the creditor already held does not notify the listener again, though the
            // field is still set below.
            if (!account.getOwnName().equals(mCreditorName)) {
                // Different creditor name => new creditor name
                mCreditorName = account.getOwnName();
                getListener().onToAccountSelected(account.getId(), mCreditorName);
            }
        } else {
            mCreditorName = null;
            getListener().onToAccountSelected(account.getId(), mCreditorName);
        }
        // Runs for every kind of account, so the field always shows the chosen id.
        mAccountTextView.setInnerText(account.getId());
    }


    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener = new TextViewWithCopyPaste.OnInnerTextChangedListener() {
        @Override
        public void textChanged(String text) {

            // Truncates inserted text if too long (CTRL+V etc..)
            if (text.length() > getMaxLength()) {
                // Allow separator (max + 1 if it CONTAINS it)
                if (!((text.length() - getMaxLength()) == 1 && text.contains("."))) {
                    text = text.substring(0, getMaxLength());
                }
            }
            // Writes the possibly trimmed text back before the view, the listener and changed()
            // see it.
            mAccountTextView.updateInnerText(text);
            mAccountTextView.updateTextView();
            getListener().onToAccountChanged(text);
            changed();
        }

        @Override
        public void textPasted(String clipboardText) {
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Records which view opened the menu, so onContextItemSelected can ignore clicks meant for
        // another fragment's field.
        sObjectWithCopyPaste = mAccountTextView;

        menu.add(Menu.FIRST, R.id.action_copy, 0, R.string.app_copy_action);
        menu.add(Menu.FIRST, R.id.action_paste, 0, R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        //listen to the fragment which has focus
        if (sObjectWithCopyPaste != null && mAccountTextView != null &&
                sObjectWithCopyPaste.hashCode() == mAccountTextView.hashCode()) {
            if (mAccountTextView != null) {
                return mAccountTextView.handleAction(item.getItemId());
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The same length that changed() uses to disable the digit keys.
     */
    private int getMaxLength() {
        return getBankConfiguration().getAccountIdFormatter().getLength();
    }
}
