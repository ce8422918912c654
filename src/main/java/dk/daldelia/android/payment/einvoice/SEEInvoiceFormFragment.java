/*
 * Shows a payment form for one e-invoice whose fields cannot be typed into. On first creation it
 * fetches the invoice details through EInvoiceService and hands them to the hosting activity
 * through Callback.onDetailsLoaded; updateView then fills the fields from them and keeps them as
 * the current details. Taps on the account, amount, note and specification fields are forwarded to
 * the activity. A tap on the date field opens a picker limited to banking days, and the picked
 * date also goes to the activity. The bottom toolbar's pay action runs hasErrors and submits the
 * details only when every check passes. The base class's running flag stops a details fetch and a
 * payment from overlapping.
 */
package dk.daldelia.android.payment.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoice;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;
import dk.daldelia.android.util.BankDaysHandler;

import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Fragment displaying form for a single EInvoice.
 */
public class SEEInvoiceFormFragment extends AbstractTaskFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Request tag given to the details response listener to identify this call.
     */
    protected static final int TAG_EINVOICE_GET_DETAILS = 222;

    /**
     * The key is prefixed with the class name, so it cannot clash with other keys in the same
     * arguments Bundle.
     */
    private static final String DATA_EINVOICE = SEEInvoiceFormFragment.class.getName() + "DATA_EINVOICE";
    private static final String DIALOGUE_DATEPICKER = "DIALOGUE_DATEPICKER";

    /**
     * Current details; null until updateView first runs, which is what makes onActivityCreated
     * fetch them, and the click handlers and hasErrors read from it.
     */
    private EInvoiceSE mEInvoiceDetails;

    private EditText mAccountView;
    private EditText mAmountView;
    private EditText mDateView;
    private EditText mNoteView;

    /**
     * Local account resolved from the debtor id; while it stays null, hasErrors reports the
     * account as one that cannot be transferred from.
     */
    private AccountImpl mAccount;

    private Callback mListener;

    /**
     * Must be implemented by the hosting activity: onAttach casts the activity to it.
     */
    protected interface Callback {

        void onAmountClicked(Amount amount);

        void onAccountClicked(AccountImpl accountImpl);

        void onNoteClicked(String message);

        void onDateSelected(LocalDate date);

        void onDefaultAccountSet(String id);

        void onDetailsLoaded(EInvoiceSE detailsWrapper);

        void onEInvoicePaid();

        void onDownloadSpecificationPdf(EInvoiceSE einvoice);

    }

    /**
     * The invoice is stored in the arguments so it survives recreation of the fragment;
     * getEInvoice reads it back.
     */
    static SEEInvoiceFormFragment newInstance(final EInvoice eInvoice) {
        final Bundle args = new Bundle();
        args.putSerializable(DATA_EINVOICE, eInvoice);
        final SEEInvoiceFormFragment seEInvoiceFormFragment = new SEEInvoiceFormFragment();
        seEInvoiceFormFragment.setArguments(args);
        return seEInvoiceFormFragment;
    }

    @Override
    @SuppressWarnings("squid:S3038")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time if the activity does not implement Callback.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.einvoice_form_fragment, container, false);
    }

    /**
     * setupInputFields must run before updateView, because updateView writes into the EditText
     * fields that setupInputFields assigns.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupBottomToolbar();
        setupInputFields();
        if (mEInvoiceDetails == null) {
            // The form stays hidden until a non-null details result arrives in getDetails' success
            // handler.
            findViewById(R.id.form).setVisibility(View.INVISIBLE);
            getDetails(getEInvoice());
        } else {
            updateView(mEInvoiceDetails);
        }
    }

    @Override
    public void onDateSet(final DatePickerDialog view, final int year, final int monthOfYear, final int dayOfMonth) {
        // monthOfYear is 0-based as Calendar expects, which matches the minus one in
        // showDatePicker; fromCalendarFields keeps only the date fields, not the current time of
        // day.
        final Calendar date = Calendar.getInstance();
        date.set(year, monthOfYear, dayOfMonth);
        mListener.onDateSelected(LocalDate.fromCalendarFields(date));
    }

    public void updateView(final EInvoiceSE eInvoice) {
        mEInvoiceDetails = eInvoice;
        ((HeaderOneLine) findViewById(R.id.header)).setTextFirst(eInvoice.getCreditorResource().getCreditorName());
        // Without a debtor id no lookup happens, and mAccount keeps whatever value it had before.
        if (eInvoice.getDebtorResource().getId() != null) {
            mAccount = AccountService.getAccountById(eInvoice.getDebtorResource().getId());
        }
        // With no resolved account, the account field is left untouched, and any default payment
        // account id is passed to the activity instead.
        if (mAccount == null) {
            final String defaultAccountId = AccountService.getDefaultPaymentAccountId();
            if (!TextUtils.isEmpty(defaultAccountId)) {
                mListener.onDefaultAccountSet(defaultAccountId);
            }
        } else {
            mAccountView.setText(mAccount.getOwnName());
        }

        mAmountView.setText(getBankConfiguration().formatAmount(eInvoice.getAmount(), false));
        // A past payment date is never shown; a replacement goes to the activity instead. That is
        // today if today is a valid bank day, otherwise the first banking day, but never earlier
        // than today. For example, if today is not a bank day and the first banking day returned
        // is yesterday, the date sent is today.
        if (eInvoice.getPaymentDate().isBefore(LocalDate.now())) {
            final BankDaysHandler bankDaysHandler = BankDayService.getBankDaysHandler();
            LocalDate paymentDate = bankDaysHandler.isValid(LocalDate.now()) ? LocalDate.now() : bankDaysHandler.getFirstBankingDay();
            if (paymentDate.isBefore(LocalDate.now())) {
                paymentDate = LocalDate.now();
            }

            mListener.onDateSelected(paymentDate);
        } else {
            mDateView.setText(getBankConfiguration().formatDate(eInvoice.getPaymentDate()));
        }
        mNoteView.setText(eInvoice.getDebtorResource().getMessage());
    }

    /**
     * Does nothing while another request is running; otherwise it marks the fragment running and
     * shows progress until done().
     */
    protected void getDetails(final EInvoice eInvoice) {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();
        EInvoiceService.getDetails(
                new AbstractResponseListener<EInvoiceSE>(this, TAG_EINVOICE_GET_DETAILS) {
                    @Override
                    public void success(EInvoiceSE result) {
                        // A null result leaves the form hidden and tells the activity nothing.
                        if (result != null) {
                            SEEInvoiceFormFragment.this.findViewById(R.id.form).setVisibility(View.VISIBLE);
                            SEEInvoiceFormFragment.this.mListener.onDetailsLoaded(result);
                        }
                    }

                    @Override
                    public void done() {
                        // Clears the running flag so getDetails or payEInvoice can start again.
                        SEEInvoiceFormFragment.this.stopped();
                        SEEInvoiceFormFragment.this.hideProgressIndicator();
                    }
                },
                eInvoice);
    }

    /**
     * Uses the same running guard as getDetails, so a tap on pay during a fetch or a payment is
     * ignored.
     */
    private void payEInvoice(final EInvoiceSE eInvoiceDetails) {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();
        EInvoiceService.payEInvoice(
                new AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.EINVOICE) {
                    @Override
                    public void success(StatusMessage result) {
                        // On success the only action is to notify the activity; the form itself is
                        // not changed here.
                        SEEInvoiceFormFragment.this.mListener.onEInvoicePaid();
                    }

                    @Override
                    public void done() {
                        SEEInvoiceFormFragment.this.stopped();
                        SEEInvoiceFormFragment.this.hideProgressIndicator();
                    }
                },
                eInvoiceDetails);
    }

    /**
     * Requires mEInvoiceDetails to be set. The picker opens on the current payment date; Joda
     * months run 1 to 12 and the picker's run 0 to 11, so March (3) becomes 2.
     */
    private void showDatePicker(final Calendar[] bankingDays) {
        final DatePickerDialog dpd = DatePickerDialog.newInstance(this,
                mEInvoiceDetails.getPaymentDate().getYear(),
                mEInvoiceDetails.getPaymentDate().getMonthOfYear() - 1,
                mEInvoiceDetails.getPaymentDate().getDayOfMonth()
        );
        dpd.setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Only the given banking days can be selected.
        dpd.setSelectableDays(bankingDays);
        dpd.setOkText(R.string.app_ok_action);
        dpd.setCancelText(R.string.app_cancel_action);
        dpd.show(getActivity().getSupportFragmentManager(), DIALOGUE_DATEPICKER);
    }

    private Calendar[] getBankingdays() {
        final List<Calendar> bankingDays = BankDayService.getBankDaysHandler().getBankingDaysCalendar();
        // setSelectableDays takes an array, so the list is converted.
        return bankingDays.toArray(new Calendar[bankingDays.size()]);
    }

    private void setupBottomToolbar() {
        Toolbar bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
        bottomToolbar.inflateMenu(R.menu.einvoice_bottom_toolbar);
        bottomToolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // Pays only once details are loaded and validation passes; hasErrors also
                        // marks the failing fields. Returning true consumes clicks on every menu
                        // item.
                        if (item.getItemId() == R.id.action_pay && mEInvoiceDetails != null && !hasErrors()) {
                            payEInvoice(mEInvoiceDetails);
                        }
                        return true;
                    }
                });
    }

    private void setupInputFields() {
        mAccountView = (EditText) findViewById(R.id.einvoice_accountid);
        // TYPE_NULL keeps the keyboard from opening, so the field works only as a tappable button;
        // its value comes from the activity or the picker.
        mAccountView.setInputType(InputType.TYPE_NULL);
        mAccountView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Clears this field's error mark before handing off to the activity.
                        removeError(mAccountView);
                        mListener.onAccountClicked(mAccount);
                    }
                });

        mAmountView = (EditText) findViewById(R.id.einvoice_amount);
        mAmountView.setInputType(InputType.TYPE_NULL);
        mAmountView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        removeError(mAmountView);
                        mListener.onAmountClicked(mEInvoiceDetails.getAmount());
                    }
                });

        mDateView = (EditText) findViewById(R.id.einvoice_date);
        mDateView.setInputType(InputType.TYPE_NULL);
        mDateView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        removeError(mDateView);
                        // Banking days are fetched on every tap, so the picker reflects the
                        // handler's current list.
                        showDatePicker(getBankingdays());
                    }
                });

        mNoteView = (EditText) findViewById(R.id.einvoice_note);
        mNoteView.setInputType(InputType.TYPE_NULL);
        mNoteView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        removeError(mNoteView);
                        mListener.onNoteClicked(mEInvoiceDetails.getDebtorResource().getMessage());
                    }
                });

        findViewById(R.id.einvoice_specification).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Passes the full details so the activity can request the specification
                        // PDF.
                        mListener.onDownloadSpecificationPdf(mEInvoiceDetails);
                    }
                });
    }

    /**
     * Clears old errors, then checks account, amount and date in that order. Each failing field
     * gets a message, and focus is moved back to the first one that failed. If an amount is both
     * non-positive and rejected by validateAmount, the too-big message replaces the too-small one,
     * since setError overwrites. Returns true when any check failed.
     */
    public boolean hasErrors() {
        removeAllErrors();

        EditText firstFoundErrorView = null;

        // A missing debtor or debtor id means no account was chosen; an id with no local account
        // gives the cannot-transfer-from error instead.
        if (mEInvoiceDetails.getDebtorResource() == null ||
                TextUtils.isEmpty(mEInvoiceDetails.getDebtorResource().getId())) {
            firstFoundErrorView = registerError(mAccountView.getId(), firstFoundErrorView, R.string.form_accountNotDefined_error);
        } else if (mAccount == null) {
            firstFoundErrorView = registerError(
                    mAccountView.getId(), firstFoundErrorView, R.string.form_accountCantTransferFrom_error);
        }

        if (mEInvoiceDetails.getAmount() == null || mEInvoiceDetails.getAmount().getValue() <= 0) {
            firstFoundErrorView = registerError(mAmountView.getId(), firstFoundErrorView, R.string.form_amountTooSmall_error);
        }
        if (mEInvoiceDetails.getAmount() != null && !AbstractService.getSessionHandler().validateAmount(mEInvoiceDetails.getAmount().getValue())) {
            firstFoundErrorView = registerError(mAmountView.getId(), firstFoundErrorView, R.string.form_amountTooBig_error);
        }

        if (TextUtils.isEmpty(mEInvoiceDetails.getPaymentDate().toString()) ||
                mEInvoiceDetails.getPaymentDate().isBefore(LocalDate.now())) {
            firstFoundErrorView = registerError(mDateView.getId(), firstFoundErrorView, R.string.form_date_error);
        }

        if (firstFoundErrorView != null) {
            showError(firstFoundErrorView);
        }

        return firstFoundErrorView != null;
    }

    /**
     * Keeps the earliest error view while still marking the current field.
     */
    private EditText registerError(final int viewId, final EditText firstFoundErrorView, final int errorId) {
        final EditText errorView = setErrorOnTextView(viewId, errorId);
        return firstFoundErrorView == null ? errorView : firstFoundErrorView;
    }

    private EditText setErrorOnTextView(final int viewId, final int errorId) {
        EditText errorView;
        errorView = (EditText) getView().findViewById(viewId);
        // Each marked field takes focus in turn, which is why showError focuses the first one
        // again afterwards.
        errorView.requestFocus();
        errorView.setError(getString(errorId));
        return errorView;
    }

    private void showError(final EditText firstFoundErrorView) {
        // Focusable in touch mode only long enough to take focus, then reverted, so that a later
        // tap acts as a click instead of just moving focus.
        firstFoundErrorView.setFocusableInTouchMode(true);
        firstFoundErrorView.requestFocus();
        firstFoundErrorView.setFocusableInTouchMode(false);
    }

    private void removeAllErrors() {
        mAccountView.setError(null);
        mAmountView.setError(null);
        mDateView.setError(null);
        mNoteView.setError(null);
        // Focus is cleared as well, so no field keeps focus from an earlier validation.
        mAccountView.clearFocus();
        mAmountView.clearFocus();
        mDateView.clearFocus();
        mNoteView.clearFocus();
    }

    private void removeError(final EditText view) {
        view.setError(null);
        view.clearFocus();
    }

    private EInvoice getEInvoice() {
        return (EInvoice) getArguments().getSerializable(DATA_EINVOICE);
    }

}
