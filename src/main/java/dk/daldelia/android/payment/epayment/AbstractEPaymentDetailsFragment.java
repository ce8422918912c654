/*
 * Shows one e-payment's account, amount, date and message in read-only fields, and lets the
 * hosting activity, which must implement EPaymentCallback, drive the edit, delete, outbox and pay
 * actions. The summary e-payment from the arguments fills the fields first. Full details arrive
 * later through setDetails, setEPaymentDetails or the subclass loader, and the fields only become
 * clickable, and isLoaded only reports true, once details exist. Delete, outbox and sign share one
 * sequence: return if a task is running, mark it running, disable the controls and notify the
 * callback, then call EPaymentService, unlock the controls and report failure on error, and mark
 * the task stopped when done. The details and the payable flag are saved and restored across
 * recreation.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.PaymentResource;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.sharedpayment.outbox.EPaymentCallback;

import org.joda.time.LocalDate;

public abstract class AbstractEPaymentDetailsFragment extends TaskManagerFragment<Void, EPaymentViewModel> {

    /**
     * Bundle keys are prefixed with the DK subclass's class name; newArguments writes the
     * e-payment and transfer-mode keys and onSaveInstanceState writes the other two, so all four
     * must stay distinct.
     */
    private static final String DATA_EPAYMENT = DKEPaymentDetailsFragment.class.getName() + ".Epayment";
    private static final String DATA_DETAILS = DKEPaymentDetailsFragment.class.getName() + ".Details";
    private static final String DATA_PAYABLE = DKEPaymentDetailsFragment.class.getName() + ".Payable";
    private static final String DATA_TRANSFERMODE = DKEPaymentDetailsFragment.class.getName() + ".DATA_TRANSFERMODE";

    private TextView account;
    private TextView amount;
    private TextView date;
    /**
     * Full details, null until they are loaded or handed in; isLoaded reports exactly this, and
     * the field is package-visible so the subclass loader can read it.
     */
    EPaymentViewModel details;
    /**
     * Cached summary read lazily from the arguments by getEPayment and shown before the details
     * exist.
     */
    private EPaymentViewModel epayment;
    EPaymentCallback callback;
    /**
     * True only after setEPaymentDetails or the subclass loader has judged the details payable; it
     * survives recreation through the saved state.
     */
    protected boolean payable;

    static Bundle newArguments(EPaymentViewModel ePayment) {
        final Bundle result = new Bundle();
        result.putSerializable(DATA_EPAYMENT, ePayment);
        return result;
    }

    /**
     * Adds the edit mode under its own key; this class never reads that key back.
     */
    static Bundle newArguments(EPaymentViewModel ePayment, EditMode transferMode) {
        final Bundle result = newArguments(ePayment);
        result.putSerializable(DATA_TRANSFERMODE, transferMode);
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException right here if the host activity does not
        // implement EPaymentCallback.
        callback = (EPaymentCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epayment_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Each field is tagged with the edit page it opens, and EditOnClickListener reads the tag
        // back on click.
        account = getEditText(R.id.account);
        account.setTag(DefaultEPaymentEditDetailsActivity.Page.ACCOUNT);
        amount = getEditText(R.id.amount);
        amount.setTag(DefaultEPaymentEditDetailsActivity.Page.AMOUNT);
        date = getEditText(R.id.date);
        date.setTag(DefaultEPaymentEditDetailsActivity.Page.DATE);

        EPaymentViewModel ePayment = getEPayment();
        ((HeaderOneLine) getView().findViewById(R.id.title)).setTextFirst(ePayment.getLabel());

        amount.setText(getBankConfiguration().formatAmount(ePayment.getAmount(), false));
        date.setText(getBankConfiguration().formatDate(ePayment.getPaymentDate()));

        // A summary with no debtor account gets the default payment account; if the resource is
        // still null after that, an empty id is formatted instead.
        if (getEPayment().getDebtorResource() == null) {
            getEPayment().setDebtorResourceId(AccountService.getDefaultPaymentAccountId());
        }
        account.setText(AccountFormatter.getAccountText(
                (getEPayment().getDebtorResource() != null)
                        ? getEPayment().getDebtorResource().getId() : ""));

        // After recreation the saved details and payable flag come back, and reapplying the
        // details re-attaches the click listeners and overwrites the summary values just shown.
        if (savedInstanceState != null) {
            details = (EPaymentViewModel) savedInstanceState.getSerializable(DATA_DETAILS);
            payable = savedInstanceState.getBoolean(DATA_PAYABLE);
        }

        if (details != null) {
            setDetails(details);
        }

        // A task that kept running across recreation with details present must stay locked, and
        // disableControls also tells the host the payment is updating.
        if (isRunning() && isLoaded()) {
            disableControls();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the first load is still in flight, the progress indicator is shown again on each
        // resume.
        if (isRunning() && !isLoaded()) {

            showProgressIndicator();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the page becomes visible, any details the host has cached for this e-card number
        // replace the ones shown; the lookup is called once to test and once to use.
        if (isVisibleToUser && getCallback() != null
                && getCallback().getEPaymentDetails(getEPayment().getEcardNumber()) != null) {
            setDetails(getCallback().getEPaymentDetails(getEPayment().getEcardNumber()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(DATA_DETAILS, details);
        outState.putBoolean(DATA_PAYABLE, payable);
    }

    /**
     * TYPE_NULL keeps the soft keyboard away, so values change only through the edit pages; the
     * fragment's view must already exist.
     */
    protected EditText getEditText(int id) {
        final EditText result = (EditText) getView().findViewById(id);
        result.setInputType(InputType.TYPE_NULL);
        return result;
    }

    EPaymentViewModel getEPayment() {
        if (epayment == null) {
            epayment = (EPaymentViewModel) getArguments().getSerializable(DATA_EPAYMENT);
        }
        return epayment;
    }

    private boolean isDetailsMissing() {
        return details == null;
    }

    /**
     * Does nothing when the fragment has no view, so late callbacks do not touch a destroyed
     * layout.
     */
    protected void attachListener(int id, View.OnClickListener listener) {
        if (getView() != null) {
            final View view = getView().findViewById(id);
            view.setEnabled(true);
            view.setOnClickListener(listener);
        }
    }

    /**
     * Payable needs a debtor account id, not an aftale giro, a payment date not in the past (a
     * null date passes), a non-zero amount and a receipt. For example, a date of yesterday makes
     * it false and the host is not told; the details must be non-null.
     */
    public void setEPaymentDetails(EPaymentViewModel details) {
        setDetails(details);

        this.payable = details.getDebtorResource().getId() != null
                && !details.isAftaleGiro()
                && isPaydateValid(details.getPaymentDate())
                && details.getAmount().getValue() != 0
                && details.getReceipt() != null;

        if (isPayable()) {
            getCallback().epaymentPayable(getEPayment());
        }
    }

    /**
     * Listeners are attached only for non-null details, and updateView runs before the message is
     * taken from the creditor resource.
     */
    protected void setDetails(EPaymentViewModel details) {
        this.details = details;

        if (details != null) {
            final EditOnClickListener listener = new EditOnClickListener();
            attachListener(R.id.account, listener);
            attachListener(R.id.amount, listener);
            attachListener(R.id.date, listener);
        }

        final TextView message = ((TextView) getView().findViewById(R.id.message));

        updateView();

        message.setText(details != null ? details.getCreditorResource().getMessage() : "");
    }

    /**
     * Fills the fields from the details instead of the summary, and assigns the default payment
     * account when the debtor resource or its id is missing; the details must be non-null here.
     */
    protected void updateView() {
        final PaymentResource debtorResource = this.details.getDebtorResource();
        if (debtorResource == null || debtorResource.getId() == null) {
            this.details.setDebtorResourceId(AccountService.getDefaultPaymentAccountId());
        }

        account.setText(AccountFormatter.getAccountText(this.details.getDebtorResource().getId()));
        amount.setText(getBankConfiguration().formatAmount(this.details.getAmount(), false));
        date.setText(getBankConfiguration().formatDate(this.details.getPaymentDate()));
    }

    EPaymentCallback getCallback() {
        return callback;
    }

    boolean isPayable() {
        return payable;
    }

    /**
     * The host shows the dialog with these title and message resources.
     */
    void confirmDeletion() {
        callback.confirmDeletionDialog(R.string.otp_authentication_title, R.string.epayment_confirmDelete_label);
    }

    EPaymentViewModel getDetails() {
        return details;
    }

    /**
     * Each subclass chooses how payment starts; the DK subclass signs directly.
     */
    abstract void pay();

    /**
     * The running check makes a second confirmation during a delete a no-op.
     */
    protected void confirmationConfirmed() {
        if (isRunning()) {
            return;
        }
        running();

        disableControls();
        deleteEPayment();
    }

    void deleteEPayment() {
        EPaymentService.deleteEPayment(getEPayment().getEcardNumber(), new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage result) {
                AccessibilityManager accessibilityManager =
                        (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                // With touch exploration on, as with a screen reader, success is announced in a
                // non-cancelable dialog and the host is told only after OK; otherwise the host is
                // told at once.
                boolean isExploring = accessibilityManager.isTouchExplorationEnabled();
                if (isExploring) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.epayment_ekort_delete_success_label)+".")
                            .setCancelable(false)
                            .setPositiveButton(getContext().getResources().getString(R.string.app_ok_action), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callback.epaymentUpdated(getEPayment());
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    callback.epaymentUpdated(getEPayment());
                }
            }

            @Override
            public void error(NetworkError networkException, StatusMessage result) {
                // After the base error handling, the form is unlocked and the host is told the
                // update failed; done clears the running state in both outcomes.
                super.error(networkException, result);
                enableControls();
                callback.epaymentUpdatingFailed(getEPayment());
            }

            @Override
            public void done() {
                stopped();
            }
        });
    }

    /**
     * Undoes the running state and form lock after the user declines.
     */
    protected void confirmationCancelled() {
        stopped();
        enableControls();
    }

    /**
     * For an aftale giro payment nothing is re-enabled and the progress indicator stays, so its
     * form remains locked after an action.
     */
    void enableControls() {
        if (!getEPayment().isAftaleGiro()) {
            enableForm(getView(), true);
            hideProgressIndicator();
        }
    }

    /**
     * The host is notified before the form is locked, so every locking path also reports that the
     * payment is updating.
     */
    void disableControls() {
        callback.epaymentUpdating(getEPayment());
        enableForm(getView(), false);
    }

    void disableForm() {
        enableForm(getView(), false);
    }

    /**
     * The progress dialog opened here is closed by the invoice response on success, empty result
     * and error.
     */
    void openInvoice() {
        final int textResource = R.string.epayment_welcome_downloadAndOpenPDF_label;
        showProgressDialog(textResource);

        openEPaymentInvoice();
    }

    void openEPaymentInvoice() {
        EPaymentService.getInvoiceDetails(getDetails().getEcardNumber(), new AbstractResponseListener<EPaymentInvoiceLinkResponse>(this) {
            @Override
            public void success(final EPaymentInvoiceLinkResponse result) {
                // A null or empty link means no invoice, so a toast is shown instead of the web
                // view; otherwise the response ticket goes with the link into the web view
                // configuration.
                if (result.getLink() != null && !TextUtils.isEmpty(result.getLink())) {
                    cancelProgressDialog();
                    final Intent launcherIntent = WebViewActivity.getLauncherIntent(
                            getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(
                                    result.getLink(), getDetails().getLabel(), result.getTicket()));
                    startActivity(launcherIntent);
                } else {
                    cancelProgressDialog();
                    final int toastTextResource = R.string.epayment_welcome_openPDF_empty_label;
                    DefaultToast.createText(getActivity(), toastTextResource, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void error(NetworkError networkException, EPaymentInvoiceLinkResponse result) {
                super.error(networkException, result);
                cancelProgressDialog();
            }
        });
    }

    /**
     * Today is valid: a date of today gives !isBefore(today) = true, yesterday gives false, and a
     * null date is treated as valid.
     */
    protected boolean isPaydateValid(LocalDate paydate) {
        LocalDate today = new LocalDate();
        return paydate == null || !paydate.isBefore(today);
    }

    /**
     * Null or zero is invalid; a negative value passes.
     */
    protected boolean isAmountValid(Amount amount) {
        return amount != null && amount.getValue() != 0;
    }

    /**
     * Loaded means the full details are present, whether or not they are payable.
     */
    @Override
    protected boolean isLoaded() {
        return !isDetailsMissing();
    }

    /**
     * Only details that are an EPayment can go to the outbox, so this is a no-op while only the
     * summary or another view model is present.
     */
    protected void addToOutbox() {
        EPayment ePaymentToSign = null;
        if (details instanceof EPayment) {
            ePaymentToSign = (EPayment) details;
        }
        if (ePaymentToSign == null) {
            return;
        }

        if (isRunning()) {
            return;
        }
        running();

        disableControls();
        EPaymentService.outboxEPayment(ePaymentToSign, new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void result) {
                // On success the host is told the payment changed, then a toast confirms it went
                // to the outbox.
                callback.epaymentUpdated(getEPayment());
                DefaultToast.createText(getContext(), R.string.epayment_toOutbox_label, Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(NetworkError networkException, Void result) {
                super.error(networkException, result);
                enableControls();
                getCallback().epaymentUpdatingFailed(getEPayment());
            }

            @Override
            public void done() {
                stopped();
            }
        });
    }

    /**
     * Same guards as addToOutbox, but the controls are unlocked in done after the base done, so
     * both success and error unlock them.
     */
    void sign() {
        EPayment ePaymentToSign = null;
        if (details instanceof EPayment) {
            ePaymentToSign = (EPayment) details;
        }
        if (ePaymentToSign == null) {
            return;
        }

        if (isRunning()) {
            return;
        }
        running();

        disableControls();
        EPaymentService.payEPayment(ePaymentToSign, new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage result) {
                callback.epaymentUpdated(getEPayment());
                // Any status message from the server is shown as its own toast before the generic
                // success toast.
                if (result != null && !TextUtils.isEmpty(result.getStatusMsg())) {
                    DefaultToast.showLongToast(result.getStatusMsg());
                }
                DefaultToast.createText(getTaskActivity(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(NetworkError networkError, StatusMessage result) {
                super.error(networkError, result);
                getCallback().epaymentUpdatingFailed(getEPayment());
            }

            @Override
            public void done() {
                super.done();
                enableControls();
                stopped();
            }
        });
    }

    /**
     * Opens the edit page named by the clicked field's tag and passes the current details.
     */
    protected class EditOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            callback.onEditClick((DefaultEPaymentEditDetailsActivity.Page) view.getTag(), details);
        }
    }
}
