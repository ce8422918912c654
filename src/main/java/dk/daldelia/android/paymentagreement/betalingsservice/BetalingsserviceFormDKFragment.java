/*
 * A form with four fields (sender account, debitor id, debitor group and customer id) that cannot
 * be typed into: a tap on a field asks the host activity, through Callback, to open an input
 * screen, and the host writes the result back through updateView. Fields the user changes enable
 * the save button in the bottom toolbar. On save, hasErrors checks the value object; if it passes,
 * the agreement is created when it has no entity key and updated otherwise. Either request calls
 * onBetalingsserviceCreated on the host when it succeeds. The value object is read from the
 * arguments once and then replaced by each updateView call.
 */
package dk.daldelia.android.paymentagreement.betalingsservice;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.paymentagreement.service.BetalingsserviceService;

public class BetalingsserviceFormDKFragment extends AbstractBetalingsserviceFormFragment implements GenericEditTextWatcher.Callback {

    /**
     * Kept as a field so setupBottomToolbar can give the save item its last state when the toolbar
     * is set up again.
     */
    private boolean mSaveEnabled;

    // State
    private ValueObjectBetalingsservice mBetalingsserviceData;
    /**
     * Set in setupInputFields; the click handlers, the text watchers and the not-new disabling all
     * use these references.
     */
    private EditText mFromAccountView;
    private EditText mDebitorIdView;
    private EditText mDebitorGroupView;
    private EditText mCustomerIdView;

    /**
     * Arguments carry an empty value object, which has no entity key, so isNew() is true for this
     * form.
     */
    static BetalingsserviceFormDKFragment newInstance() {
        BetalingsserviceFormDKFragment fragment = new BetalingsserviceFormDKFragment();
        fragment.setArguments(fillWithArguments());
        return fragment;
    }

    /**
     * With an existing agreement that has an entity key, the form works in update mode and locks
     * three fields.
     */
    static BetalingsserviceFormDKFragment newInstance(final ValueObjectBetalingsservice data) {
        BetalingsserviceFormDKFragment fragment = new BetalingsserviceFormDKFragment();
        fragment.setArguments(fillWithArguments(data));
        return fragment;
    }

    @Override
    public void updateView(ValueObjectBetalingsservice data) {
        // Keeps the object passed in, so later reads in the click handlers and in hasErrors use
        // the host's latest data.
        mBetalingsserviceData = data;
        // add model data to the views
        if (data.getFromAccount() != null) {
            // If the account is known, its own name is shown; otherwise the raw id is shown. With
            // a null account id the field keeps its current text.
            AccountImpl account = AccountService.getAccountById(data.getFromAccount());
            if (account == null) {
                ((TextView) findViewById(R.id.betalingsservice_accountid)).setText(data.getFromAccount());
            } else {
                ((TextView) findViewById(R.id.betalingsservice_accountid)).setText(account.getOwnName());
            }
        }
        ((TextView) findViewById(R.id.betalingsservice_debitor_id)).setText(data.getDebitorId());
        ((TextView) findViewById(R.id.betalingsservice_debitor_group)).setText(data.getDebitorGroup());
        ((TextView) findViewById(R.id.betalingsservice_customer_id)).setText(data.getCustomerId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_agreement_betalingsservice_form_dk_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the arguments only if updateView has not already supplied an object.
        if (mBetalingsserviceData == null) {
            mBetalingsserviceData = (ValueObjectBetalingsservice) getArguments().getSerializable(DATA_BETALINGSSERVICE);
        }
        // Bootstrapping done
        setupBottomToolbar();
        // Fields are looked up before updateView fills them, and the text watchers are added after
        // it, so the first filling happens before any watcher is listening.
        setupInputFields();
        updateView(mBetalingsserviceData);
        setupTextWatchers();
    }

    /**
     * Create the Betalingsservice
     *
     * @param data the Betalingsservice data
     */
    private void createBetalingsservice(final ValueObjectBetalingsservice data) {
        // Returns without a second request while one is still running; done() calls stopped() and
        // hides the progress indicator after the request ends.
        if (isRunning()) return;
        showProgressIndicator();
        BetalingsserviceService.createBetalingsserviceAgreement(
                new AbstractTransactionResponseListener(BetalingsserviceFormDKFragment.this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
                    @Override
                    public void success(StatusMessage response) {
                        // On success the host shows the status message and closes the activity.
                        mListener.onBetalingsserviceCreated(response.getStatusMsg());
                    }

                    @Override
                    public void done() {
                        stopped();
                        hideProgressIndicator();
                    }
                }, data);
    }

    /**
     * Update the Betalingsservice
     *
     * @param data the Betalingsservice data
     */
    private void updateBetalingsservice(final ValueObjectBetalingsservice data) {
        if (isRunning()) return;
        showProgressIndicator();
        // The same request handling as for create, but it calls the update service; success also
        // reports through onBetalingsserviceCreated.
        BetalingsserviceService.updateBetalingsserviceAgreement(new AbstractTransactionResponseListener(BetalingsserviceFormDKFragment.this, OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {
                    @Override
                    public void success(StatusMessage response) {
                        mListener.onBetalingsserviceCreated(response.getStatusMsg());
                    }

                    @Override
                    public void done() {
                        stopped();
                        hideProgressIndicator();
                    }
                }, data);
    }

    private void setupBottomToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.inflateMenu(R.menu.payment_agreement_betalingsservice_bottom_toolbar);
        // The save item starts disabled until a field changes, unless an earlier change already
        // set mSaveEnabled.
        toolbar.getMenu().findItem(R.id.action_save).setEnabled(mSaveEnabled);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final int id = menuItem.getItemId();
                if (id == R.id.action_save) {
                    // When a field is invalid, the click is still consumed; the error is shown and
                    // nothing is sent.
                    if (hasErrors()) {
                        // don't close
                        return true;
                    }
                    // Chooses create or update with the same rule as isNew(): a missing entity key
                    // means a new agreement.
                    if (isNew()) {
                        createBetalingsservice(mBetalingsserviceData);
                    } else {
                        updateBetalingsservice(mBetalingsserviceData);
                    }
                }
                return true;
            }
        });
    }

    private void enableSaveButton() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        // If the toolbar is not found, neither the flag nor the menu item changes.
        if (toolbar != null) {
            MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            item.setEnabled(true);
        }
    }

    private void setupInputFields() {
        mFromAccountView = (EditText) findViewById(R.id.betalingsservice_accountid);
        // TYPE_NULL blocks typing directly in the field, so values only change through the host's
        // input screens.
        mFromAccountView.setInputType(InputType.TYPE_NULL);
        mFromAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any earlier validation error on the field is cleared before its current value is
                // passed to the host.
                removeError(mFromAccountView);
                mListener.onFromAccountClicked(mBetalingsserviceData.getFromAccount());
            }
        });
        mDebitorIdView = (EditText) findViewById(R.id.betalingsservice_debitor_id);
        mDebitorIdView.setInputType(InputType.TYPE_NULL);
        mDebitorIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeError(mDebitorIdView);
                mListener.onDebitorIdClicked(mBetalingsserviceData.getDebitorId());
            }
        });
        mDebitorGroupView = (EditText) findViewById(R.id.betalingsservice_debitor_group);
        mDebitorGroupView.setInputType(InputType.TYPE_NULL);
        mDebitorGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeError(mDebitorGroupView);
                mListener.onDebitorGroupClicked(mBetalingsserviceData.getDebitorGroup());
            }
        });
        mCustomerIdView = (EditText) findViewById(R.id.betalingsservice_customer_id);
        mCustomerIdView.setInputType(InputType.TYPE_NULL);
        mCustomerIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeError(mCustomerIdView);
                mListener.onCustomerIdClicked(mBetalingsserviceData.getCustomerId());
            }
        });
        // An existing agreement allows only the sender account to change; the other three fields
        // are disabled.
        if (!isNew()) {
            mDebitorIdView.setEnabled(false);
            mDebitorGroupView.setEnabled(false);
            mCustomerIdView.setEnabled(false);
        }
    }

    private void setupTextWatchers() {
        // Each watcher receives this fragment as its Callback, so changes in any field lead back
        // to onEditTextChanged.
        mFromAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mFromAccountView));
        mDebitorIdView.addTextChangedListener(new GenericEditTextWatcher(this, mDebitorIdView));
        mDebitorGroupView.addTextChangedListener(new GenericEditTextWatcher(this, mDebitorGroupView));
        mCustomerIdView.addTextChangedListener(new GenericEditTextWatcher(this, mCustomerIdView));
    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton(); // one field has changed, enable the save button
    }

    public boolean hasErrors() {
        EditText focusedView = null;
        // Errors and focus from the last run are cleared, so only the current problems are marked.
        removeAllErrors();
        final EditText fromAccountView = (EditText) findViewById(R.id.betalingsservice_accountid);
        final EditText debitorIdView = (EditText) findViewById(R.id.betalingsservice_debitor_id);
        final EditText debitorGroupView = (EditText) findViewById(R.id.betalingsservice_debitor_group);
        final EditText customerIdView = (EditText) findViewById(R.id.betalingsservice_customer_id);

        // A new agreement also needs an account that AccountService knows; for an existing
        // agreement only a non-empty id is required.
        if (TextUtils.isEmpty(mBetalingsserviceData.getFromAccount())) { // an empty account id
            focusedView = registerError(fromAccountView.getId(), focusedView, R.string.payment_agreements_debitAccountNotDefined_error);
        } else if (isNew() && AccountService.getAccountById(mBetalingsserviceData.getFromAccount()) == null) {
            // If we create a new Betalingsservice, the sender account must be a known one
            focusedView = registerError(fromAccountView.getId(), focusedView, R.string.payment_agreements_debitAccountCantTransferFrom_error);
        }
        // Each check runs independently, so every empty field is marked, not only the first one.
        if (TextUtils.isEmpty(mBetalingsserviceData.getDebitorId())) { // an empty debitor id
            focusedView = registerError(debitorIdView.getId(), focusedView, R.string.payment_agreements_debitorId_error);
        }
        if (TextUtils.isEmpty(mBetalingsserviceData.getDebitorGroup())) { // an empty debitor group
            focusedView = registerError(debitorGroupView.getId(), focusedView, R.string.payment_agreements_debitorGroup_error);
        }
        if (TextUtils.isEmpty(mBetalingsserviceData.getCustomerId())) { // an empty customer id
            focusedView = registerError(customerIdView.getId(), focusedView, R.string.payment_agreements_customerNumber_error);
        }
        // setErrorOnTextView requests focus for each failing field, so the last one holds it;
        // showError moves focus back to the first. Example: with debitor id and customer id empty,
        // customer id gets focus last, then debitor id is focused.
        if (focusedView != null) {
            showError(focusedView);
        }
        return focusedView != null;
    }

    @NonNull
    private EditText registerError(final int viewId, EditText focusedView, int errorResource) {
        EditText errorView = setErrorOnTextView(viewId, errorResource);
        // Keeps the first view that failed; later errors are still set on their fields but do not
        // change the returned view.
        focusedView = focusedView == null ? errorView : focusedView;
        return focusedView;
    }

    @NonNull
    private EditText setErrorOnTextView(final int viewId, int errorResource) {
        EditText errorView = (EditText) getView().findViewById(viewId);
        // With no view for this fragment, getView() is null and this call throws, so validation
        // must run only while the form is shown.
        errorView.requestFocus();
        errorView.setError(getString(errorResource));
        return errorView;
    }

    private void showError(EditText focusedView) {
        // move the focus to the first field with an error
        focusedView.setFocusableInTouchMode(true);
        // In touch mode requestFocus works only on views focusable in touch mode, so the field is
        // made focusable just for this call and then reset so a tap still goes to its click
        // listener.
        focusedView.requestFocus();
        focusedView.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        final EditText fromAccountView = (EditText) findViewById(R.id.betalingsservice_accountid);
        final EditText debitorIdView = (EditText) findViewById(R.id.betalingsservice_debitor_id);
        final EditText debitorGroupView = (EditText) findViewById(R.id.betalingsservice_debitor_group);
        final EditText customerIdView = (EditText) findViewById(R.id.betalingsservice_customer_id);

        // Clears the error text and focus on all four fields.
        fromAccountView.setError(null);
        debitorIdView.setError(null);
        debitorGroupView.setError(null);
        customerIdView.setError(null);
        fromAccountView.clearFocus();
        debitorIdView.clearFocus();
        debitorGroupView.clearFocus();
        customerIdView.clearFocus();
    }

    private void removeError(EditText view) {
        view.setError(null);
        view.clearFocus();
    }

    private boolean isNew() {
        // An agreement with no entity key is new: it is created on save and all its fields can be
        // edited.
        return mBetalingsserviceData.getEntityKey() == null;
    }
}
