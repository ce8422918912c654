/*
 * An account number entry screen that keeps its digits in a StringBuilder. The digits are seeded
 * from the arguments, then replaced by saved state when that holds a non-empty value. Keypad
 * digits append up to 11 characters, delete removes the last one or clears all on a long press,
 * and setAccountNo replaces the whole value. Each change runs notifyDataSetChanged, which
 * refreshes the display and enables the keypad buttons only for a length between the configured
 * minimum and 11. The primary keypad button passes the digits to the hosting activity, which must
 * implement Callback.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.paymentagreement.R;

public class To3rdPartyAccountFormNOFragment extends AbstractFormInputFragment {

    public interface Callback{

        void onTo3rdPartyAccountSelected(String accountNo);
    }

    private static final String DATA_ACCOUNT_NO = To3rdPartyAccountFormNOFragment.class.getName() + ".accountno";

    private Callback callback;
    private NumericKeyboard keyboard;
    private StringBuilder accountNo = new StringBuilder();

    private TextView number;
    private TextView status;

    public static To3rdPartyAccountFormNOFragment newInstance(String accountNo){

        if(accountNo == null) accountNo = "";

        // Strips every non-digit, so a formatted value such as "1234.56.78903" is stored as
        // "12345678903".
        accountNo = accountNo.replaceAll("[^\\d]","");

        To3rdPartyAccountFormNOFragment f = new To3rdPartyAccountFormNOFragment();
        Bundle args = new Bundle();
        args.putString(DATA_ACCOUNT_NO, accountNo);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_number, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.accountNo = new StringBuilder(getArguments().getString(DATA_ACCOUNT_NO));

        // Saved state overrides the arguments only when it is non-empty. Because
        // onSaveInstanceState skips empty values, the argument value is used in that case.
        if(savedInstanceState != null) {
            String savedAccountNo = savedInstanceState.getString(DATA_ACCOUNT_NO);
            if(!TextUtils.isEmpty(savedAccountNo)) {
                this.accountNo = new StringBuilder(savedAccountNo);
            }
        }

        this.number = (TextView) getView().findViewById(R.id.number);
        this.status = (TextView) getView().findViewById(R.id.statusText);
        keyboard = (NumericKeyboard) getView().findViewById(R.id.numericKeyboard);
        keyboard.setListener(new NumericPadListener());

        getView().findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Deleting on an empty number does nothing, not even a refresh.
                if(accountNo.length() != 0){
                    accountNo.deleteCharAt(accountNo.length()-1);
                    notifyDataSetChanged();
                }
            }
        });
        getView().findViewById(R.id.delete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                accountNo.delete(0,accountNo.length());
                notifyDataSetChanged();
                // Returning false leaves the long press unconsumed, so the framework can still
                // deliver a click on release. That click finds the number empty and does nothing.
                return false;
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(accountNo != null && !TextUtils.isEmpty(accountNo.toString())) {
            outState.putString(DATA_ACCOUNT_NO, accountNo.toString());
        }
    }

    public void setAccountNo(String accountNo){
        // Null becomes empty. Unlike newInstance, this does not remove non-digits.
        this.accountNo = new StringBuilder(accountNo == null ? "" : accountNo);
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged(){
        int minimumAccountNoLength = MobilebankConfiguration.getInstance().getAccountIdFormatter().getMinimumAccountNoLength();
        // Example: with a configured minimum of 7, any length from 7 to 11 enables the buttons;
        // with a minimum of 11, only exactly 11 digits do. The primary and secondary buttons
        // follow the same rule.
        boolean valid = accountNo.length() >= minimumAccountNoLength && accountNo.length() <= 11;
        this.keyboard.getPrimaryButton().setEnabled(valid);
        this.keyboard.getSecondaryButton().setEnabled(valid);
        this.number.setText(accountNo.toString());
    }

    @Override
    public int getTitle() {
        return R.string.transfer_accountNumber_label;
    }

    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener{

        @Override
        public void onNumericPressed(int value, String secondaryValue, String searchValue) {

            // This cap of 11 matches the upper bound checked in notifyDataSetChanged, so typing
            // can never go past the valid range.
            if(accountNo.length() >= 11) return;

            accountNo.append(value);
            notifyDataSetChanged();
        }

        @Override
        public void onNumericLongPressed(int value, String secondaryValue, String searchValue) {
        }

        @Override
        public void onPrimaryPressed() {
            // Sends the current digits with no length check here. Only the button's enabled state
            // reflects whether the length is valid.
            callback.onTo3rdPartyAccountSelected(accountNo.toString());
        }

        @Override
        public void onSecondaryPressed() {
        }

        @Override
        public void onSecondaryLongPressed() {
        }
    }
}
