/*
 * Shows an e-invoice's phone and email in non-typing fields that act as buttons. Tapping a field
 * asks the host, through mListener, to open an editor, and the host then calls updateView with the
 * changed object. Text watchers see the new text and enable Save. Save checks that phone and email
 * are both set on the object, marks any empty field, and otherwise sends the update through
 * EInvoiceService. The result status is then passed to the host.
 */
package dk.daldelia.android.paymentagreement.einvoice;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;

public class EinvoiceFormNOFragment extends AbstractEinvoiceFormFragment implements GenericEditTextWatcher.Callback {

    /**
     * The object comes from the arguments unless updateView has already set it; after that,
     * updateView replaces it with the host's object.
     */
    private ValueObjectEinvoice mEInvoice;

    private EditText mPhoneNumberView;
    private EditText mEmailAddressView;

    /**
     * Kept so the state of Save can be applied when the toolbar menu is inflated; it starts false
     * and only enableSaveButton sets it.
     */
    private boolean mSaveEnabled;

    static EinvoiceFormNOFragment newInstance() {
        EinvoiceFormNOFragment fragment = new EinvoiceFormNOFragment();
        fragment.setArguments(fillWithArguments());

        return fragment;
    }

    static EinvoiceFormNOFragment newInstance(ValueObjectEinvoice eInvoice) {
        EinvoiceFormNOFragment fragment = new EinvoiceFormNOFragment();
        fragment.setArguments(fillWithArguments(eInvoice));

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_agreement_einvoice_form_no_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mEInvoice == null) {
            // The null check keeps an object already set by updateView instead of overwriting it
            // with the copy in the arguments.
            mEInvoice = (ValueObjectEinvoice) getArguments().getSerializable(DATA_EINVOICE);
        }

        setupBottomToolbar();

        setupInputFields();
        updateView(mEInvoice);

        // Watchers are added after the first updateView, so filling the fields at start does not
        // enable Save; only later updates from the host do.
        setupTextWatchers();
    }

    @Override
    public void updateView(ValueObjectEinvoice eInvoice){
        // The host's object is stored, so a later save sends the values just edited.
        mEInvoice = eInvoice;

        ((TextView)findViewById(R.id.einvoice_phone)).setText(eInvoice.getPhone());
        ((TextView)findViewById(R.id.einvoice_email)).setText(eInvoice.getEmail());
    }

    private void updateEinvoice(final ValueObjectEinvoice eInvoice) {
        // A pending update blocks a second one until done() calls stopped().
        if (isRunning()) {
            return;
        }

        showProgressIndicator();

        EInvoiceService.updateEinvoiceAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(StatusMessage result) {
                // The host shows the status and finishes the activity.
                mListener.onEinvoiceUpdated(result.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, eInvoice);
    }

    private void setupBottomToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_einvoice_bottom_toolbar);
        toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Save validates first and sends the update only when both fields are set; every
                // menu click is consumed.
                if (item.getItemId() == R.id.action_save) {

                    if (!hasErrors()) {
                        updateEinvoice(mEInvoice);
                    }
                }
                return true; // true to consume the event
            }
        });
    }

    private void enableSaveButton() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        // When the toolbar is not yet present, the button and mSaveEnabled are both left
        // unchanged.
        if (toolbar != null) {
            final MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            item.setEnabled(true);
        }
    }

    private void setupInputFields() {
        mPhoneNumberView = (EditText) findViewById(R.id.einvoice_phone);
        // TYPE_NULL keeps the soft keyboard from opening, so the field works as a button and
        // editing happens in the host's editor fragment.
        mPhoneNumberView.setInputType(InputType.TYPE_NULL);
        mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any error on the field is cleared before the editor opens, because a new value
                // is about to be chosen.
                removeError(mPhoneNumberView);
                mListener.onPhoneNumberClicked(mEInvoice.getPhone());
            }
        });

        mEmailAddressView = (EditText) findViewById(R.id.einvoice_email);
        mEmailAddressView.setInputType(InputType.TYPE_NULL);
        mEmailAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mEmailAddressView);
                mListener.onEmailAddressClicked(mEInvoice.getEmail());
            }
        });
    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton();
    }

    private void setupTextWatchers() {
        mPhoneNumberView.addTextChangedListener(new GenericEditTextWatcher(EinvoiceFormNOFragment.this, mPhoneNumberView));
        mEmailAddressView.addTextChangedListener(new GenericEditTextWatcher(EinvoiceFormNOFragment.this, mEmailAddressView));
    }

    /**
     * Validation reads the object, not the views. Example: phone empty and email set gives a phone
     * error, focus on the phone field, and a true result. With both empty, the phone field stays
     * the first error and gets the final focus.
     */
    public boolean hasErrors() {
        removeAllErrors();
        EditText firstError = null;

        if (TextUtils.isEmpty(mEInvoice.getPhone()))
            firstError = registerError(mPhoneNumberView.getId(), firstError, R.string.payment_agreements_phonenumber_error);
        if (TextUtils.isEmpty(mEInvoice.getEmail()))
            firstError = registerError(mEmailAddressView.getId(), firstError, R.string.payment_agreements_email_error);

        if (showFirstError(firstError)) return firstError != null;

        return firstError != null;
    }

    private EditText registerError(int resourceId, EditText firstError, int stringId) {
        final EditText view = setErrorOnTextView(resourceId, stringId);

        // Only the first errored field is kept; later ones get their error text but not the final
        // focus.
        if (firstError == null) {
            firstError = view;
        }
        return firstError;
    }

    private EditText setErrorOnTextView(int resId, int stringId) {
        EditText view = (EditText) getView().findViewById(resId);
        view.requestFocus();
        view.setError(getString(stringId));
        return view;
    }

    private boolean showFirstError(EditText firstError) {
        if (firstError != null) {
            showError(firstError);
            return true;
        }
        return false;
    }

    private void showError(EditText view) {
        // In touch mode a view that cannot take focus in touch mode ignores requestFocus. The flag
        // is switched on just long enough to focus the field and show its error, then switched off
        // so later taps still go to the click listener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        // Errors and focus are cleared on both fields so that a field that is now filled no longer
        // shows an old error.
        mPhoneNumberView.setError(null);
        mEmailAddressView.setError(null);

        mPhoneNumberView.clearFocus();
        mEmailAddressView.clearFocus();
    }

    private void removeError(EditText view) {
        view.setError(null);
        view.clearFocus();
    }
}
