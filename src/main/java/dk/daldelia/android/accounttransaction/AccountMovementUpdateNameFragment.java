/*
 * Edits an account's name in a single-line field capped at 34 characters. Each edit passes through
 * changed(), which keeps mNewAccountName as the formatted text, while isValid() decides whether
 * Save is enabled. Pressing Save reaches onTextSelected in the listener installed in onAttach,
 * which writes the formatted name into mAccount and calls AccountService.updateAccountName. On
 * success the host's Callback receives the new name. Otherwise done() restores the previous name
 * and re-enables Save according to isValid(). mAccount survives recreation through saved state.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.wizard.AbstractTextFragment;

public class AccountMovementUpdateNameFragment extends AbstractTextFragment {

    /**
     * The same key stores the account both in the arguments and in the saved instance state.
     */
    private final static String DATA_ACCOUNT = AccountMovementUpdateNameFragment.class.getName() + ".DATA_ACCOUNT";
    private AccountBase mAccount;
    private String mNewAccountName;
    private String mPreviousAccountName;
    private AccountMovementUpdateNameFragment.Callback mListener = null;
    /**
     * Applied through a LengthFilter, so typed or pasted text longer than 34 characters is cut to
     * 34.
     */
    private static final int ACCOUNT_NAME_MAX_LENGTH = 34;

    public interface Callback extends AbstractTextFragment.Callback{
        void onAccountNameChanged(String newAccoundName);
        void onCancel();
    }

    /**
     * account must be non-null. Its name and own name go to the base class's newArguments, and the
     * whole object is stored for onCreateView.
     */
    public static AccountMovementUpdateNameFragment newInstance(AccountBase account) {

        Bundle args = newArguments(account.getName(), account.getOwnName());
        args.putSerializable(DATA_ACCOUNT, account);
        AccountMovementUpdateNameFragment fragment = new AccountMovementUpdateNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement this Callback, or the cast throws ClassCastException.
        mListener = (Callback) activity;
        super.setListener(new AbstractTextFragment.Callback() {
            @Override
            public void onTextSelected(AbstractTextFragment fragment, String value, boolean tagged) {

                //Prevent double click
                getPrimaryButton().setEnabled(false);
                // The old name is kept before mAccount is mutated, so done() can roll it back if
                // the request fails.
                mPreviousAccountName = mAccount.getName();
                mAccount.setName(formatName(mNewAccountName));
                updateAccountName(mAccount);

            }

            @Override
            public void onTextChanged(AbstractTextFragment fragment, String value, boolean valid) {
                // Text changes are forwarded unchanged to the host.
                mListener.onTextChanged(fragment, value, valid);
            }
        });
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {

        // Saved state takes priority over the arguments because mAccount may have been renamed
        // since the arguments were built, and that change must survive recreation.
        if (savedInstanceState != null) {
            mAccount = (AccountBase) savedInstanceState.getSerializable(DATA_ACCOUNT);

        } else {
            mAccount = (AccountBase) getArguments().getSerializable(DATA_ACCOUNT);
        }

        //Restrict number of characters
        InputFilter[] filterArray = new InputFilter[1];
        // Setting a new array replaces any filters the edit text already had.
        filterArray[0] = new InputFilter.LengthFilter(ACCOUNT_NAME_MAX_LENGTH);
        getEditText().setFilters(filterArray);

        getEditText().setHint(mAccount.getName());
        getEditText().setText(mAccount.getName());
        // IME_ACTION_NONE keeps the keyboard from offering an action key, so saving goes only
        // through the primary button.
        getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);
        getSecondaryButton().setVisibility(View.VISIBLE);
        getSecondaryButton().setText(R.string.app_cancel_action);
        getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel();

            }
        });
        getPrimaryButton().setText(R.string.app_save_action);
        getEditText().setSingleLine(true);
        getEditText().requestFocus();
        // Forces the soft keyboard open so the user can edit immediately.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        getEditText().selectAll();
        // Save starts disabled because the field holds the current name, which isValid() rejects
        // anyway.
        getPrimaryButton().setEnabled(false);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_ACCOUNT, mAccount);

    }

    @Override
    protected boolean isValid() {

        String formatted = getEditText().getText().toString();
        // Valid means non-blank after trimming and different from the stored name. With the name
        // "Budget", "Budget" and "   " are rejected and "Budget 2" is accepted. A null mAccount
        // always gives false.
        return formatted.trim().length() > 0 && (mAccount != null && !formatted.equals(mAccount.getName()));
    }

    @Override
    protected void changed() {

        // Without an account there is nothing to preview, so the status text is left alone.
        if(mAccount == null){
            return;
        }

        // The preview in the status text shows exactly what will be saved.
        mNewAccountName = formatName(getEditText().getText().toString());
        getStatusText().setText(mNewAccountName);
    }

    private String formatName(String name) {
        // Newlines become spaces and the ends are trimmed: " Main\nsavings " becomes "Main
        // savings".
        return name.replaceAll("\\n", " ").trim();
    }


    private void updateAccountName(final AccountBase account) {

        showProgressIndicator();
        AccountService.updateAccountName(new AbstractResponseListener<Void>(this) {
            // Each request gets its own flag, so done() can tell whether success() ran for that
            // request.
            private boolean mSucceeded = false;

            @Override
            public void success(Void v) {
                mSucceeded = true;
                // The host receives the already formatted name, the same value that was written
                // into the account.
                mListener.onAccountNameChanged(mNewAccountName);
            }

            @Override
            public void done() {
                // On finish the progress indicator is hidden. If success never ran, the account
                // gets its old name back and Save is re-enabled only when the field is still
                // valid.
                super.done();
                hideProgressIndicator();
                if (!mSucceeded) {
                    account.setName(mPreviousAccountName);
                    getPrimaryButton().setEnabled(isValid());
                }
            }

        }, account);
    }
}
