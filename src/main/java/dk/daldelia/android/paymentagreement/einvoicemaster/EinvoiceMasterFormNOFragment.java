/*
 * Form fragment for the e-invoice master agreement with a phone field and an email field.
 * onActivityCreated reads the mode and value object from saved state or arguments, then wires the
 * bottom toolbar, the fields and the watchers. For a fresh create it fetches the customer's
 * defaults; otherwise it fills the fields through updateView. Tapping a field asks the host
 * through Callback to open an input, and the host pushes the edited object back through
 * updateView. Save sends the object to EInvoiceService as a create or an update, depending on the
 * mode, and a success's status message goes to the host.
 */
package dk.daldelia.android.paymentagreement.einvoicemaster;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.CustomerData;
import dk.daldelia.android.paymentagreement.model.Notification;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;

public class EinvoiceMasterFormNOFragment extends AbstractEinvoiceMasterFormFragment implements GenericEditTextWatcher.Callback {

    private final static String TAG = EinvoiceMasterFormNOFragment.class.getSimpleName() + "_TAG";

    /**
     * After updateView or onEinvoiceMasterUpdated this is the same instance the host holds, so
     * edits from either side are seen by both.
     */
    private ValueObjectEinvoiceMaster mEInvoiceMaster;

    private EditText mPhoneNumberView;
    private EditText mEmailAddressView;

    /**
     * Holds CREATE_MODE or UPDATE_MODE from the arguments. It decides the save label, which intro
     * text is shown, and which service call save makes.
     */
    private int mMode;

    /**
     * Starts false, so setupBottomToolbar creates the save item disabled; enableSaveButton, run
     * just afterwards, turns it on.
     */
    private boolean mSaveEnabled;

    static EinvoiceMasterFormNOFragment newInstance() {
        EinvoiceMasterFormNOFragment fragment = new EinvoiceMasterFormNOFragment();
        fragment.setArguments(fillWithArguments());
        return fragment;
    }

    static EinvoiceMasterFormNOFragment newInstance(ValueObjectEinvoiceMaster eInvoiceMaster) {
        EinvoiceMasterFormNOFragment fragment = new EinvoiceMasterFormNOFragment();
        fragment.setArguments(fillWithArguments(eInvoiceMaster));
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_einvoice_master_form_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The mode is always read from the arguments, which survive recreation, rather than from
        // saved state.
        mMode = getArguments().getInt(DATA_EINVOICE_MASTER_MODE);
        // Keeps an object already set by updateView on this instance instead of reading the
        // saved state or the arguments again.
        if (mEInvoiceMaster == null) {
            mEInvoiceMaster = (ValueObjectEinvoiceMaster) (savedInstanceState != null ? savedInstanceState : getArguments()).getSerializable(DATA_EINVOICE_MASTER);
        }
        // Order matters here: the toolbar menu must be inflated before enableSaveButton looks up
        // its save item, and setupInputFields must assign the field views before setupTextWatchers
        // uses them.
        setupBottomToolbar();
        setupInputFields();
        setupTexts();
        setupTextWatchers();

        enableSaveButton();
        // Defaults are fetched only on a fresh create. A recreated create-mode form shows the
        // saved object instead, which already holds any loaded or edited values.
        if (mMode == CREATE_MODE && savedInstanceState == null) {
            loadDefaultValues();
        } else {
            updateView(mEInvoiceMaster);
        }

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_EINVOICE_MASTER, mEInvoiceMaster);
    }

    @Override
    public void updateView(final ValueObjectEinvoiceMaster eInvoiceMaster) {
        // The object is stored even when it is null or has no Notification. The field texts are
        // overwritten only when a Notification exists, so otherwise the previous texts stay.
        mEInvoiceMaster = eInvoiceMaster;
        if (eInvoiceMaster != null && eInvoiceMaster.getNotification() != null) {
            ((TextView) findViewById(R.id.einvoice_phone)).setText(eInvoiceMaster.getNotification().getPhoneNumber());
            ((TextView) findViewById(R.id.einvoice_email)).setText(eInvoiceMaster.getNotification().getEmailAddress());
        }
    }

    private void loadDefaultValues() {
        // Returns without a request while isRunning() reports a task; done() calls stopped() to
        // end it.
        if (isRunning()) return;
        showProgressIndicator();
        EInvoiceService.getCustomerData(new AbstractResponseListener<CustomerData>(this) {
            @Override
            public void success(final CustomerData customerData) {
                if (customerData != null) {
                    // Replaces any existing Notification with the customer's email and phone, then
                    // hands the object to the host so both sides share it.
                    mEInvoiceMaster.setNotification(new Notification());
                    mEInvoiceMaster.getNotification().setEmailAddress(customerData.getEmailAddress());
                    mEInvoiceMaster.getNotification().setPhoneNumber(customerData.getPhoneNumber());
                    mListener.onEinvoiceMasterUpdated(mEInvoiceMaster);
                }
            }

            @Override
            public void done() {
                // Runs after success or failure alike, so the fields are refreshed and the
                // progress indicator is always hidden.
                updateView(mEInvoiceMaster);
                stopped();
                hideProgressIndicator();
            }
        });
    }

    private void createEinvoiceMaster(ValueObjectEinvoiceMaster eInvoiceMaster) {
        if (isRunning()) return;
        showProgressIndicator();
        EInvoiceService.createEinvoiceMasterAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(final StatusMessage statusMessage) {
                // The host reacts by showing the message and finishing with RESULT_OK.
                mListener.onEinvoiceMasterUpdated(statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, eInvoiceMaster);
    }

    private void updateEinvoiceMaster(ValueObjectEinvoiceMaster eInvoiceMaster) {
        if (isRunning()) return;
        showProgressIndicator();
        EInvoiceService.updateEinvoiceMasterAgreement(new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
            @Override
            public void success(final StatusMessage statusMessage) {
                // Update differs from create only in the service call; both report the status
                // message the same way.
                mListener.onEinvoiceMasterUpdated(statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        }, eInvoiceMaster);
    }

    private void setupBottomToolbar() {
        Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        bottomToolbar.setVisibility(android.view.View.VISIBLE);
        bottomToolbar.inflateMenu(R.menu.payment_agreement_einvoice_master_bottom_toolbar);
        // On first setup mSaveEnabled is still false here, so the item is created disabled.
        bottomToolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        if (mMode == CREATE_MODE) {
            bottomToolbar.getMenu().findItem(R.id.action_save).setTitle(R.string.payment_agreements_einvoicemaster_create_action_button);
        }

        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getItemId() == R.id.action_save) {
                    // hasErrors only clears the field errors and returns false, so a save click
                    // always reaches the mode switch.
                    if (!hasErrors()) {
                        switch (mMode) {
                            case CREATE_MODE:
                                createEinvoiceMaster(mEInvoiceMaster);
                                break;
                            case UPDATE_MODE:
                                updateEinvoiceMaster(mEInvoiceMaster);
                                break;
                            default:
                                // fillWithArguments sets only CREATE_MODE or UPDATE_MODE, so this
                                // branch is reached only with arguments built some other way.
                                Log.e(TAG, "Unknown mode when saving eInvoiceMaster!");

                        }
                    }
                }
                // Returning true marks every menu click as handled, not just save.
                return true;
            }
        });
    }


    private void enableSaveButton() {
        Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        if (bottomToolbar != null) {
            MenuItem saveButton = bottomToolbar.getMenu().findItem(R.id.action_save);
            // The flag and the item are always set to enabled; nothing here disables them.
            mSaveEnabled = true;
            saveButton.setEnabled(mSaveEnabled);
        }
    }

    private void setupInputFields() {
        mPhoneNumberView = (EditText) findViewById(R.id.einvoice_phone);
        // TYPE_NULL stops a keyboard from opening for direct typing; a tap instead opens the
        // host's number input.
        mPhoneNumberView.setInputType(InputType.TYPE_NULL);
        mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeError(mPhoneNumberView);
                // Passes the current phone number, or null when there is no Notification yet, so
                // the input starts from it.
                mListener.onPhoneNumberClicked(mEInvoiceMaster.getNotification() != null ? mEInvoiceMaster.getNotification().getPhoneNumber() : null);
            }
        });
        mEmailAddressView = (EditText) findViewById(R.id.einvoice_email);
        mEmailAddressView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeError(mEmailAddressView);
                // The same pattern for email: the current address, or null, is passed as the
                // initial value.
                mListener.onEmailAddressClicked(mEInvoiceMaster.getNotification() != null ? mEInvoiceMaster.getNotification().getEmailAddress() : null);
            }
        });
    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton();
    }

    private void setupTexts() {
        // Shows the create or edit intro text by mode; an unknown mode shows neither.
        if (mMode == CREATE_MODE) {
            findViewById(R.id.createText).setVisibility(android.view.View.VISIBLE);
        } else if (mMode == UPDATE_MODE) {
            findViewById(R.id.editText).setVisibility(android.view.View.VISIBLE);
        }
    }

    private void setupTextWatchers() {
        mPhoneNumberView.addTextChangedListener(new GenericEditTextWatcher(this, mPhoneNumberView));
        mEmailAddressView.addTextChangedListener(new GenericEditTextWatcher(this, mEmailAddressView));
    }

    public boolean hasErrors() {
        removeAllErrors();
        return false;
    }

    private EditText registerError(int viewId, EditText firstErrorField, final int errorStringId) {

        // Keeps the first field passed in as the one with an error, while setErrorOnTextView moves
        // focus to each marked field in turn.
        EditText errorField = setErrorOnTextView(viewId, errorStringId);
        if (firstErrorField == null) {
            firstErrorField = errorField;
        }
        return firstErrorField;

    }

    private EditText setErrorOnTextView(final int viewId, final int errorStringId) {
        EditText errorField;
        errorField = (EditText) getView().findViewById(viewId);
        errorField.requestFocus();
        errorField.setError(getString(errorStringId));
        return errorField;
    }

    private void showError(EditText firstErrorField) {
        // The field is made focusable in touch mode only briefly so requestFocus succeeds during
        // touch; it is turned off again so later taps reach the click listener.
        firstErrorField.setFocusableInTouchMode(true);
        firstErrorField.requestFocus();
        firstErrorField.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        // Clears errors and focus on both fields before a save.
        mPhoneNumberView.setError(null);
        mEmailAddressView.setError(null);
        mPhoneNumberView.clearFocus();
        mEmailAddressView.clearFocus();
    }

    private void removeError(final EditText view) {
        // Called from the click listeners so an error marker does not linger while the input is
        // open.
        view.setError(null);
        view.clearFocus();
    }
}
