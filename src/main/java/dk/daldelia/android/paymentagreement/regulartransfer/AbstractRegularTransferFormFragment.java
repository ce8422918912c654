/*
 * Provides the shared base for a form that creates or edits a recurring account-to-account
 * transfer or a recurring payment to a third party, held in one ValueObjectRegularTransfer. The
 * value object comes from the fragment arguments, updateView renders it into read-only fields, and
 * tapping a field hands control to the host activity through Callback, which later pushes an
 * edited object back through updateView. Any text change enables the save action. Save first
 * validates with hasErrors, converts both account ids to the API form, and then picks one of four
 * service calls depending on isNew and the third-party flag.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.GenericEditTextWatcher;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatter;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.formfragments.FrequencyFormInputFragment;
import dk.daldelia.android.paymentagreement.model.Frequency;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.paymentagreement.service.RegularPaymentService;
import dk.daldelia.android.paymentagreement.service.RegularTransferService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractRegularTransferFormFragment extends AbstractTaskFragment implements
        GenericEditTextWatcher.Callback {

    /**
     * Bundle key for the serialized value object; prefixing the class name keeps it distinct from
     * keys used by other fragments in the same arguments.
     */
    protected static final String DATA_REGULAR_TRANSFER = AbstractRegularTransferFormFragment.class.getName()
            + "DATA_REGULAR_TRANSFER"; // NON-NLS
    protected EditText mFrequencyView;
    protected EditText mFromAccountView;
    protected EditText mAmountView;
    protected EditText mFromMessageView;
    protected EditText mToAccountView;
    protected EditText mToMessageView;
    /**
     * The agreement being edited; each field view is rendered from it and the save path reads and
     * modifies it in place.
     */
    protected ValueObjectRegularTransfer regularTransfer;
    // True when the clicked payment entry is clicked from the third party tile
    // False when clicked from transfer tile.
    private boolean mRegularTransferTo3rdParty;
    /**
     * Survives on the fragment instance, so if setupBottomToolbar runs again after a view is
     * rebuilt, the save action keeps the enabled state it reached earlier.
     */
    private boolean mSaveEnabled;
    /**
     * Host activity, set in onAttach; every field click and every successful save is reported
     * here.
     */
    protected Callback mListener;

    /**
     * Must be implemented by the hosting activity, because onAttach casts the activity to it. The
     * click callbacks receive the current value so the host can prefill its editor, and
     * onRegularTransferCreated is called after both creates and updates succeed.
     */
    protected interface Callback {
        void onFrequencyAndDatesClicked();

        void onTo3rdPartyAccountClicked();

        void onToAccountClicked();

        void onFromAccountClicked(String fromAccount);

        void onToMessageClicked(String ownMessage);

        void onAmountClicked(Amount amount);

        void onFromMessageClicked(String ownMessage);

        void onCreditorReferenceClicked(String creditor_reference);

        void onRegularTransferCreated(String statusMsg);

    }

    /**
     * Builds arguments for a new, empty agreement. The sending account is prefilled only when
     * AccountService reports a non-empty default payment account id; otherwise every field of the
     * value object stays unset.
     */
    protected static Bundle fillWithArguments(boolean regularTransferTo3rdParty) {
        Bundle bundle = new Bundle();
        String paymentAccountId = AccountService.getDefaultPaymentAccountId();
        if (TextUtils.isEmpty(paymentAccountId)) {
           // No default payment account - empty value
            bundle.putSerializable(DATA_REGULAR_TRANSFER, new ValueObjectRegularTransfer());
            bundle.putBoolean("regularTransferTo3rdParty", regularTransferTo3rdParty); //NON-NLS
        } else {
            // Default payment account found - set the value of the from account field.
            ValueObjectRegularTransfer valueObjectRegularTransfer = new ValueObjectRegularTransfer();
            valueObjectRegularTransfer.setFromAccount(paymentAccountId);
            bundle.putSerializable(DATA_REGULAR_TRANSFER, valueObjectRegularTransfer);
            bundle.putBoolean("regularTransferTo3rdParty", regularTransferTo3rdParty);
        }

        return bundle;
    }

    /**
     * Builds arguments for an existing or partly filled agreement; the object is stored as given,
     * so an entity key on it makes isNew return false later.
     */
    protected static Bundle fillWithArguments(ValueObjectRegularTransfer regularTransfer,
            boolean regularTransferTo3rdParty) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(DATA_REGULAR_TRANSFER, regularTransfer);
        bundle.putBoolean("regularTransferTo3rdParty", regularTransferTo3rdParty); //NON-NLS
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callback, so hosts
        // must implement it.
        mListener = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An object already set on this instance, for example by an earlier updateView, wins over
        // the one in the arguments.
        if (regularTransfer == null) {
            regularTransfer = (ValueObjectRegularTransfer) getArguments().getSerializable(DATA_REGULAR_TRANSFER);
        }
        if (getArguments() != null) {
            mRegularTransferTo3rdParty = getArguments().getBoolean("regularTransferTo3rdParty"); //NON-NLS
        }

        // Order matters: the views must exist before updateView writes to them. Watchers are added
        // last, so the initial setText calls in updateView happen before any watcher is attached
        // and do not enable save by themselves.
        setupBottomToolbar();
        setupInputFields();
        updateView(regularTransfer);
        setupTextWatchers();
    }


    /**
     * Prefers the in-memory object, which reflects edits returned by the host, over the unchanged
     * copy still held in the arguments.
     */
    protected ValueObjectRegularTransfer getRegularTransferValueObject() {
        // If regular transfer is present return it.
        if (regularTransfer != null) {
            return regularTransfer;
        }
        return (ValueObjectRegularTransfer) getArguments().getSerializable(DATA_REGULAR_TRANSFER);
    }

    /**
     * Also called by the host with an edited object after the fields exist. Because the watchers
     * are attached by then, the resulting text changes enable the save action. The object must not
     * be null, and getters are dereferenced directly.
     */
    public void updateView(ValueObjectRegularTransfer regularTransfer) {
        this.regularTransfer = regularTransfer;
        // The frequency field is filled only when both frequency and next payment date are set;
        // otherwise it keeps whatever text it already had.
        if (regularTransfer.getFrequency() != null && regularTransfer.getNextPaymentDate() != null) {

            SimpleDateFormat monthLongFormat = new SimpleDateFormat(FrequencyFormInputFragment.DATE_FORMAT_END_OF_MONTH);

            String nextPaymentDate;
            // A frequency with id MONTHLY_ULTIMO is shown with the end-of-month pattern from
            // FrequencyFormInputFragment. Every other frequency uses the bank-wide date format.
            if (regularTransfer.getFrequency().getId().equals("MONTHLY_ULTIMO")) {
                nextPaymentDate = monthLongFormat.format(getCalendarFromString(regularTransfer.getNextPaymentDate()).getTime());
            } else {
                nextPaymentDate = MobilebankConfiguration.getInstance().formatDate(getCalendarFromString(regularTransfer.getNextPaymentDate()).getTime());
            }

            String lastPaymentDate;

            // With no last payment date, the field shows the no-end-date placeholder when a next
            // date was produced, and an empty string otherwise.
            if (TextUtils.isEmpty(regularTransfer.getLastPaymentDate())) {
                if (!TextUtils.isEmpty(nextPaymentDate)) {
                    lastPaymentDate = getContext().getResources().
                            getString(R.string.payment_agreements_noEndDate_placeholder);
                } else {
                    lastPaymentDate = "";
                }
            } else {
                if (regularTransfer.getFrequency().getId().equals("MONTHLY_ULTIMO")) {
                    lastPaymentDate = monthLongFormat.format(getCalendarFromString(regularTransfer.getLastPaymentDate()).getTime());
                } else {
                    lastPaymentDate = MobilebankConfiguration.getInstance().formatDate(getCalendarFromString(regularTransfer.getLastPaymentDate()).getTime());
                }
            }

            // Gives three lines in one field: frequency label, formatted next date, then last date
            // or the placeholder.
            String frequency = regularTransfer.getFrequency().getLabel() + "\n" +
                    nextPaymentDate + "\n" + lastPaymentDate;

            mFrequencyView.setText(frequency);
        }

        // Shows the account's own name when the id matches a known account, and otherwise falls
        // back to the raw id, for example for a third-party receiver.
        if (regularTransfer.getFromAccount() != null) {
            AccountImpl fromAccount = AccountService.getAccountById(regularTransfer.getFromAccount());
            if (fromAccount == null) {
                mFromAccountView.setText(regularTransfer.getFromAccount());
            } else {
                mFromAccountView.setText(fromAccount.getOwnName());
            }
        }

        if (regularTransfer.getToAccount() != null) {
            AccountImpl toAccount = AccountService.getAccountById(regularTransfer.getToAccount());
            if (toAccount == null) {
                mToAccountView.setText(regularTransfer.getToAccount());
            } else {
                mToAccountView.setText(toAccount.getOwnName());
            }
        }
        mAmountView.setText(getBankConfiguration().formatAmount(regularTransfer.getAmount(), false));
        mFromMessageView.setText(regularTransfer.getOwnMessage());
        mToMessageView.setText(regularTransfer.getToMessage());
    }

    /**
     * Sets up the save action. Validation runs on every tap, so a disabled-then-enabled save never
     * sends an object that hasErrors rejects.
     */
    private void setupBottomToolbar() {
        Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
        bottomToolbar.inflateMenu(R.menu.payment_agreement_regulartransfer_bottom_toolbar);
        MenuItem action_save = bottomToolbar.getMenu().findItem(R.id.action_save);
        // Only enable action menu when in edit mode
        action_save.setEnabled(mSaveEnabled);
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_save) {
                    if (hasErrors()) {
                        // Returning true consumes the tap; hasErrors has already marked the
                        // failing fields and focused the first one.
                        return true;
                    }

                    // Both account ids are rewritten in place into the API form before sending, so
                    // after this point the value object no longer holds the form that updateView
                    // rendered.
                    String fromAccountReqNoAcc = regularTransfer.getFromAccount();
                    String fromReqLongAccNo = getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(fromAccountReqNoAcc);
                    regularTransfer.setFromAccount(fromReqLongAccNo);


                    String toAccountReqNoAcc = regularTransfer.getToAccount();
                    String toRetLongAccNo = getBankConfiguration().getAccountIdFormatter().formatAccountIdForApi(toAccountReqNoAcc);
                    regularTransfer.setToAccount(toRetLongAccNo);


                    // Four paths: a missing entity key means create, and otherwise update. The
                    // third-party flag then chooses between the payment service and the transfer
                    // service.
                    if (isNew()) {
                        if(mRegularTransferTo3rdParty) {
                            //Opret regular payment
                            createRegularPayment(regularTransfer);
                        }
                        else {
                            // Opret regular transfer
                            createRegularTransfer(regularTransfer);
                        }
                    } else {
                        if(mRegularTransferTo3rdParty) {
                            //Opdater regular payment
                            updateRegularPayment(regularTransfer);
                        }
                        else {
                            // Opdater regular transfer
                            updateRegularTransfer(regularTransfer);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Runs on every text change. The null check covers changes that arrive while the fragment has
     * no toolbar view, and in that case mSaveEnabled is left unchanged.
     */
    private void enableSaveButton() {
        Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        MenuItem action_save;
        if (bottomToolbar != null) {
            action_save = bottomToolbar.getMenu().findItem(R.id.action_save);
            mSaveEnabled = true;
            action_save.setEnabled(true);

        }
    }

    /**
     * Each field is a tap target rather than a text input: TYPE_NULL keeps the soft keyboard from
     * opening. Each click listener removes itself after firing, so a second tap does nothing until
     * setupInputFields runs again, which in this class happens only through onActivityCreated.
     */
    protected void setupInputFields() {
        mFrequencyView = (EditText) findViewById(R.id.reqularTransfer_frequencyAndDates);
        mFrequencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any validation error before handing off, so the field does not keep a
                // stale message while the host edits the value.
                removeError(mFrequencyView);
                mListener.onFrequencyAndDatesClicked();
                if (mFrequencyView != null) {
                    mFrequencyView.setOnClickListener(null);
                }
            }
        });

        mFromAccountView = (EditText) findViewById(R.id.reqularTransfer_sender_accountid);
        mFromAccountView.setInputType(InputType.TYPE_NULL);
        mFromAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mFromAccountView);
                mListener.onFromAccountClicked(regularTransfer.getFromAccount());
                if (mFromAccountView != null) {
                    mFromAccountView.setOnClickListener(null);
                }
            }
        });

        mAmountView = (EditText) findViewById(R.id.reqularTransfer_amount);
        mAmountView.setInputType(InputType.TYPE_NULL);
        mAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mAmountView);
                mListener.onAmountClicked(regularTransfer.getAmount());
                if (mAmountView != null) {
                    mAmountView.setOnClickListener(null);
                }
            }
        });

        mFromMessageView = (EditText) findViewById(R.id.reqularTransfer_sender_msg);
        mFromMessageView.setInputType(InputType.TYPE_NULL);
        mFromMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message fields are not validated by hasErrors, so there is no error to clear
                // before handing off.
                mListener.onFromMessageClicked(regularTransfer.getOwnMessage());
                if (mFromMessageView != null) {
                    mFromMessageView.setOnClickListener(null);
                }
            }
        });

        mToAccountView = (EditText) findViewById(R.id.reqularTransfer_receiver_accountid);
        mToAccountView.setInputType(InputType.TYPE_NULL);
        mToAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(mToAccountView);
                // The receiver picker depends on the mode: third-party agreements ask for an
                // arbitrary account, and transfers ask for one of the user's own accounts.
                if(mRegularTransferTo3rdParty) {
                    mListener.onTo3rdPartyAccountClicked();
                }
                else {
                    mListener.onToAccountClicked();
                }
                if (mToAccountView != null) {
                    mToAccountView.setOnClickListener(null);
                }
            }
        });

        mToMessageView = (EditText) findViewById(R.id.reqularTransfer_receiver_msg);
        mToMessageView.setInputType(InputType.TYPE_NULL);
        mToMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onToMessageClicked(regularTransfer.getToMessage());
                if (mToMessageView != null) {
                    mToMessageView.setOnClickListener(null);
                }
            }
        });
    }

    /**
     * Every field gets its own watcher reporting to this fragment. A change in any of the six
     * fields calls onEditTextChanged and enables save.
     */
    private void setupTextWatchers() {
        mFrequencyView.addTextChangedListener(new GenericEditTextWatcher(this, mFrequencyView));
        mFromAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mFromAccountView));
        mAmountView.addTextChangedListener(new GenericEditTextWatcher(this, mAmountView));
        mFromMessageView.addTextChangedListener(new GenericEditTextWatcher(this, mFromMessageView));
        mToAccountView.addTextChangedListener(new GenericEditTextWatcher(this, mToAccountView));
        mToMessageView.addTextChangedListener(new GenericEditTextWatcher(this, mToMessageView));
    }

    @Override
    public void onEditTextChanged() {
        enableSaveButton();
    }


    /**
     * The isRunning guard drops repeated taps while a request is in flight. done() calls stopped()
     * and hides the progress indicator, so the guard is released whether the call succeeds or
     * fails.
     */
    private void createRegularTransfer(ValueObjectRegularTransfer regularTransfer) {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();

        AbstractTransactionResponseListener transactionResponseListener = new
                AbstractTransactionResponseListener(this,
                OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void success(StatusMessage statusMessage) {
                // The server's status text is passed to the host, which decides what to show and
                // where to navigate.
                mListener.onRegularTransferCreated(statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        };

        RegularTransferService.createRegularTransferAgreement(transactionResponseListener, regularTransfer);
    }

    /**
     * Same flow as createRegularTransfer, but it goes through the regular payment service for
     * third-party receivers.
     */
    private void createRegularPayment(ValueObjectRegularTransfer regularTransfer) {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();

        AbstractTransactionResponseListener transactionResponseListener = new
                AbstractTransactionResponseListener(this,
                OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void success(StatusMessage statusMessage) {
                mListener.onRegularTransferCreated(statusMessage.getStatusMsg());
            }

            @Override
            public void error(NetworkError networkError, StatusMessage errorMsg) {
                super.error(networkError, errorMsg);
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        };

        RegularPaymentService.createRegularPaymentAgreement(transactionResponseListener, regularTransfer);
    }

    /**
     * Before sending, the receiver id goes through formatAccount and then formatAccountIdForApi.
     * The save handler has already applied the API conversion, so the id is sent in API form built
     * from its formatted display form.
     */
    private void updateRegularTransfer(ValueObjectRegularTransfer valueObjectRegularTransfer) {
        if (isRunning()) {
            return;
        }

        AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
        valueObjectRegularTransfer.setToAccount(formatter.formatAccountIdForApi(formatter.formatAccount(valueObjectRegularTransfer.getToAccount())));
        showProgressIndicator();

        AbstractTransactionResponseListener transactionResponseListener = new
                AbstractTransactionResponseListener(this,
                OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void success(StatusMessage statusMessage) {
                // Call listener with the return status message.
                mListener.onRegularTransferCreated(statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        };

        // Success on an update is reported through onRegularTransferCreated, the same callback
        // used for creates.
        RegularTransferService.updateRegularTransferAgreement(transactionResponseListener, valueObjectRegularTransfer);
    }

    /**
     * Mirror of updateRegularTransfer for third-party agreements, with the same receiver
     * reformatting and the same guard and progress handling.
     */
    private void updateRegularPayment(ValueObjectRegularTransfer valueObjectRegularTransfer) {
        if (isRunning()) {
            return;
        }

        AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
        valueObjectRegularTransfer.setToAccount(formatter.formatAccountIdForApi(formatter.formatAccount(valueObjectRegularTransfer.getToAccount())));
        showProgressIndicator();

        AbstractTransactionResponseListener transactionResponseListener = new
                AbstractTransactionResponseListener(this,
                OtpListenerNotificationDomainState.PAYMENT_AGREEMENT) {

            @Override
            public void success(StatusMessage statusMessage) {
                // Call listener with the return status message.
                mListener.onRegularTransferCreated(statusMessage.getStatusMsg());
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        };

        RegularPaymentService.updateRegularPaymentAgreement(transactionResponseListener, valueObjectRegularTransfer);
    }


    /**
     * Expects dates as year-month-day with dashes. If parsing fails, the error is only logged and
     * the calendar keeps the current time, so the form shows today's date instead of failing.
     * Callers check for null or empty before calling here.
     */
    private Calendar getCalendarFromString(String date) {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date result = null;
        try {
            result = sdf.parse(date);
            calendar.setTime(result);
        } catch (ParseException e) {
            Log.d("Error converting date", e.toString());
        }

        return calendar;
    }

    /**
     * An agreement counts as new until the server has given it an entity key.
     */
    protected boolean isNew() {
        return regularTransfer.getEntityKey() == null;
    }

    /**
     * Marks the field with the error, but returns the first field that already failed when there
     * is one. Chained through hasErrors, it ends with the earliest failing field in check order.
     */
    protected EditText registerError(int resId, EditText editTextToReturn, int errorMsg) {
        EditText editText = setErrorOnTextView(resId, errorMsg);
        if (editTextToReturn == null) {
            return editText;
        }
        return editTextToReturn;
    }

    /**
     * Each call moves focus to the marked field. hasErrors later refocuses the first failing field
     * through showError, so focus does not stay on the last one.
     */
    protected EditText setErrorOnTextView(int resId, int errorMsg) {
        EditText editText = (EditText) getView().findViewById(resId);
        editText.requestFocus();
        editText.setError(getString(errorMsg));
        return editText;
    }


    protected void showError(EditText editText) {
        /*
         * Workaround for scrolling to a given view.
         */
        editText.setFocusableInTouchMode(true);
        // Focus can only land while the view is focusable in touch mode. Turning that off
        // afterwards keeps a later tap from focusing the field instead of triggering its click
        // listener.
        editText.requestFocus();
        editText.setFocusableInTouchMode(false);
    }

    /**
     * Checks fields in screen order: frequency, sending account, amount, receiving account. It
     * returns true when any check fails. Every earlier error is cleared first, so only the
     * problems from this run are shown.
     */
    protected boolean hasErrors() {
        EditText focusedView = null;

        removeAllErrors();

        if((regularTransfer.getFrequency() == null) || (regularTransfer.getNextPaymentDate() == null)) {
            focusedView = registerError(mFrequencyView.getId(), focusedView, R.string.payment_agreements_frequency_error);
        }

        if (TextUtils.isEmpty(regularTransfer.getFromAccount())) {
            focusedView = registerError(mFromAccountView.getId(), focusedView, R.string.payment_agreements_debitAccountNotDefined_error);
        } else {
            // The sending account must be one of the user's known accounts only when creating; an
            // existing agreement may refer to an account the app does not list.
            if (isNew()) {
                AccountImpl fromAccount = AccountService.getAccountById(regularTransfer.getFromAccount());
                if (fromAccount == null) {
                    focusedView = registerError(mFromAccountView.getId(), focusedView, R.string.payment_agreements_debitAccountCantTransferFrom_error);
                }
            }
        }

        // A missing amount or one of zero or less is too small. For example, an amount of 0 fails
        // here even if the session limit check below would accept it.
        if ((regularTransfer.getAmount() == null) || (regularTransfer.getAmount().getValue() <= 0)) {
            focusedView = registerError(mAmountView.getId(), focusedView, R.string.payment_agreements_amountTooSmall_error);
        }

        // The session handler decides the upper limit. If both amount checks fail, the second
        // setError replaces the first message on the same field.
        if ((regularTransfer.getAmount() != null) && !AbstractService.getSessionHandler().validateAmount(regularTransfer.getAmount().getValue())) {
            focusedView = registerError(mAmountView.getId(), focusedView, R.string.payment_agreements_amountTooBig_error);
        }

        AccountIdFormatter formatter = getBankConfiguration().getAccountIdFormatter();
        if (TextUtils.isEmpty(regularTransfer.getToAccount())) {
            focusedView = registerError(mToAccountView.getId(), focusedView, R.string.payment_agreements_creditAccountNotDefined_error);
        } else {
            // The receiver id must be at least the minimum account number length plus the
            // registration number length. For example, if the formatter reports 6 and 4, a
            // 9-character id fails here and one of 10 characters passes on to the same-account
            // check.
            if (regularTransfer.getToAccount().length() < formatter.getMinimumAccountNoLength() + formatter.getRegNoLength()) {
                focusedView = registerError(mToAccountView.getId(), focusedView, R.string.payment_agreements_creditAccountNo_error);
            } else if(regularTransfer.getToAccount().equals(regularTransfer.getFromAccount())){
                focusedView = registerError(mToAccountView.getId(), focusedView, R.string.payment_agreements_sameAccount_error);
            }
        }

        // Scrolls to and focuses the earliest failing field, which registerError kept, rather than
        // the last one marked.
        if (focusedView != null) {
            showError(focusedView);
        }

        return focusedView != null;
    }


    /**
     * Only the four validated fields are reset; the two message fields never carry validation
     * errors.
     */
    protected void removeAllErrors() {
        mFrequencyView.setError(null);
        mFromAccountView.setError(null);
        mAmountView.setError(null);
        mToAccountView.setError(null);

        mFrequencyView.clearFocus();
        mFromAccountView.clearFocus();
        mAmountView.clearFocus();
        mToAccountView.clearFocus();
    }


    /**
     * Used on tap so the error disappears as soon as the user starts correcting that field.
     */
    protected void removeError(EditText editText) {
        editText.setError(null);
        editText.clearFocus();
    }

}
