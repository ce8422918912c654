/*
 * Shows the details screen for one electronic invoice payment held as an EFakturaModel, fills its
 * message and receipt fields, and decides whether the payment may be paid. Details arrive either
 * through setEPaymentDetails or through the task provider's load. Both routes call setDetails,
 * work out the payable flag and then notify the callback. Pay, delete and open-invoice each send
 * the current EFakturaModel to EPaymentService with a listener that reports to the callback or
 * shows a toast. The receipt choice is kept across recreation in the saved instance state.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

public class NOEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {

    /**
     * Bundle key for the receipt choice, prefixed with the class name so it is unlikely to collide
     * with other keys in the same bundle.
     */
    private static final String DATA_RECEIPT = NOEPaymentDetailsFragment.class.getName() + ".Receipt";
    private TextView messageView;
    private TextView receiptView;
    /**
     * Starts as Receipt.NONE and is carried across recreation by its enum name.
     */
    private Receipt receipt;

    /**
     * Stores the payment in the arguments bundle through newArguments rather than passing it to a
     * constructor.
     */
    static AbstractEPaymentDetailsFragment newInstance(EPaymentViewModel ePayment) {
        AbstractEPaymentDetailsFragment ret = new NOEPaymentDetailsFragment();
        ret.setArguments(newArguments(ePayment));
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        messageView = getEditText(R.id.message);
        // The tag records which edit page of DefaultEPaymentEditDetailsActivity this field belongs
        // to.
        messageView.setTag(DefaultEPaymentEditDetailsActivity.Page.MESSAGE);
        receiptView = getEditText(R.id.payment_receipt);
        receiptView.setTag(DefaultEPaymentEditDetailsActivity.Page.RECEIPT);
        receipt = Receipt.NONE;
        if (savedInstanceState != null) {
            // valueOf turns the saved name back into the enum; a name not in Receipt throws
            // IllegalArgumentException, and a missing key gives null, which throws
            // NullPointerException.
            receipt = Receipt.valueOf(savedInstanceState.getString(DATA_RECEIPT));
        }
        // The views and the receipt are assigned before this call, so they are already set while
        // the superclass's onActivityCreated runs.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as the enum name, which onActivityCreated reads back with valueOf.
        outState.putString(DATA_RECEIPT, receipt.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.epayment_details_fragment_no, container, false);
    }

    @Override
    protected void updateView() {
        super.updateView();
        // The receipt text is replaced only when the details carry a receipt; otherwise the field
        // keeps its previous text.
        if (details.getReceipt() != null) {
            receiptView.setText(getString(details.getReceipt().getTextId()));
        }
        // The message comes from the creditor resource, not the debtor resource.
        messageView.setText(details.getCreditorResource().getMessage());
    }

    @Override
    protected void setDetails(EPaymentViewModel details) {
        super.setDetails(details);
        // Both fields get a listener of the same class on every setDetails call: the receipt a
        // named instance, the message a fresh one.
        NOEPaymentDetailsFragment.EditOnClickListener editOnClickListener = new NOEPaymentDetailsFragment.EditOnClickListener();
        attachListener(R.id.payment_receipt, editOnClickListener);
        attachListener(R.id.message, new NOEPaymentDetailsFragment.EditOnClickListener());
    }

    /**
     * The instanceof test already rules out null, so this returns the details only when they are
     * an EFakturaModel, otherwise null.
     */
    private EFakturaModel getEFakturaModelDetails() {
        EPaymentViewModel baseDetails = getDetails();
        if (baseDetails != null && baseDetails instanceof EFakturaModel) {
            return (EFakturaModel) baseDetails;
        }
        return null;
    }

    @Override
    void pay() {
        EFakturaModel eFaktura = getEFakturaModelDetails();
        // Details of another kind, or none, only log a warning; controls and the progress
        // indicator are left untouched.
        if (eFaktura == null) {
            Log.w(NOEPaymentDetailsFragment.class.getSimpleName(), "eFakturaModel object not valid");
            return;
        }
        // Controls are disabled while the request runs; only the error path turns them back on,
        // since on success the callback takes over.
        disableControls();
        showMenuProgressIndicator(R.id.action_pay);
        // Copies the receipt chosen on the model into the creditor resource before sending, so the
        // request carries that choice.
        eFaktura.getCreditorResource().setReceiptChoice(eFaktura.getReceipt());
        EPaymentService.payEFaktura(new AbstractResponseListener<StatusMessage>(this) {
            @Override
            public void success(StatusMessage result) {
                DefaultToast.createText(getActivity(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
                getCallback().epaymentUpdated(getEPayment());
            }

            @Override
            public void error(NetworkError networkException, StatusMessage errorResult) {
                super.error(networkException, errorResult);
                enableControls();
                getCallback().epaymentUpdatingFailed(getEPayment());
            }
        }, eFaktura);
    }

    @Override
    public void setEPaymentDetails(EPaymentViewModel details) {
        // After setDetails, payable is a chain of && tests: the debtor resource must exist, the
        // pay date must pass isPaydateValid, the payment must not be an AftaleGiro and the amount
        // must pass isAmountValid; the chain stops at the first false test, so a null debtor
        // resource never reaches getId.
        setDetails(details);
        // Also requires a non-empty debtor id and an amount accepted by the session handler. The
        // check in dataLoaded below applies the same rules, so both paths give the same result.
        payable = details.getDebtorResource() != null &&
                (!TextUtils.isEmpty(details.getDebtorResource().getId())) && isPaydateValid(details.getPaymentDate()) && !details.isAftaleGiro() &&
                isAmountValid(details.getAmount()) && AbstractService.getSessionHandler().validateAmount(details.getAmount());
        // The callback is told only after payable has been updated.
        getCallback().epaymentPayable(getEPayment());
    }

    @Override
    void deleteEPayment() {
        EPaymentService.deleteEFaktura(new AbstractTransactionResponseListener(NOEPaymentDetailsFragment.this) {
            @Override
            public void success(StatusMessage result) {
                //Allow Success dialog to be displayed with accessibility mode
                AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                // With touch exploration on, success is shown in a dialog that can't be cancelled,
                // so epaymentUpdated runs only once OK is pressed; without it, epaymentUpdated
                // runs at once.
                if (accessibilityManager.isTouchExplorationEnabled()) {
                    //Generate a dialog box to show message and exit when pressed the OK button
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.epayment_delete_success_label) + ".")
                            .setCancelable(false)
                            .setPositiveButton(getContext().getResources().getString(R.string.app_ok_action), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    callback.epaymentUpdated(getEPayment());
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    callback.epaymentUpdated(getEPayment());
                }
            }

            @Override
            public void error(NetworkError networkException, StatusMessage errorResult) {
                super.error(networkException, errorResult);
                callback.epaymentUpdatingFailed(getEPayment());
            }

            @Override
            public void done() {
                stopped();
            }
        }, getEFakturaModelDetails());
    }

    @Override
    void openEPaymentInvoice() {
        EPaymentService.getEFakturaUrl(new AbstractResponseListener<EFakturaUrl>(NOEPaymentDetailsFragment.this) {
            @Override
            public void success(final EFakturaUrl result) {
                // A missing or empty URL shows a toast instead of opening a page; both branches
                // close the progress dialog first.
                if (result.getUrl() == null || TextUtils.isEmpty(result.getUrl())) {
                    cancelProgressDialog();
                    DefaultToast.createText(getActivity(), R.string.epayment_welcome_openPDF_empty_label, Toast.LENGTH_LONG).show();
                } else {
                    cancelProgressDialog();
                    // Opens the URL in WebViewActivity using the normal configuration and the
                    // payment's label.
                    Intent i = WebViewActivity.getLauncherIntent(getActivity(),
                            WebViewActivity.WebViewConfiguration.getNormalConfiguration(result.getUrl(), getDetails().getLabel(), null));
                    startActivity(i);
                }
            }

            @Override
            public void error(NetworkError networkError, EFakturaUrl errorResult) {
                super.error(networkError, errorResult);
                cancelProgressDialog();
            }
        }, getEFakturaModelDetails());
    }

    @Override
    protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
        return new TaskProvider<Void, EPaymentViewModel>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> listener) {
                return new AbstractAsync<Void, EPaymentViewModel>(listener) {
                    @Override
                    protected EPaymentViewModel doInBackgroundImp(Void... params) throws Exception {
                        // The background step only returns the payment already held by the
                        // fragment, so the task passes that value through the async listener to
                        // dataLoaded.
                        return getEPayment();
                    }
                }.execute();
            }

            @Override
            public void dataLoaded(EPaymentViewModel result) {
                // A null result is ignored: no details are set, payable keeps its old value and
                // the callback is not called.
                if (result != null) {
                    setDetails(result);
                    boolean payable = (details.getDebtorResource() != null) && !TextUtils.isEmpty(details.getDebtorResource().getId()) && !details.isAftaleGiro() && isPaydateValid(details.getPaymentDate()) &&
                            isAmountValid(details.getAmount()) && AbstractService.getSessionHandler().validateAmount(details.getAmount());
                    // Written through the outer instance because the local variable of the same
                    // name hides the field.
                    NOEPaymentDetailsFragment.this.payable = payable;

                    getCallback().epaymentLoaded(getEPayment());
                }
            }
        };
    }

}
