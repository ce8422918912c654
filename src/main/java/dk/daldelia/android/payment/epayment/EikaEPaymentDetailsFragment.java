/*
 * Shows one electronic invoice payment and lets the user pick between the claimed amount and a
 * minimum amount, set the receipt and message, then pay, delete or open the invoice through
 * EPaymentService. onCreateView inflates the layout, onActivityCreated binds the views and radio
 * listeners, and updateView draws them from the shared details model. updateView,
 * setEPaymentDetails and dataLoaded each recompute payable and report it to the callback. Pay,
 * delete and open expect details to be an EFakturaModel, and their network results return to the
 * callback through response listeners. The receipt field survives recreation through the
 * saved-state bundle.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EFakturaUrl;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

public class EikaEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {

    /**
     * Values for mButtonClicked, naming the radio button the user last clicked.
     */
    public static final int BUTTON_CLAIM = 0;
    public static final int BUTTON_MIN = 1;
    /**
     * The key is prefixed with the class name so it stays apart from keys written by the
     * superclass in the same bundle.
     */
    private static final String DATA_RECEIPT = EikaEPaymentDetailsFragment.class.getName() + ".Receipt";
    private TextView amountView;
    private TextView messageView;
    private TextView receiptView;
    private RadioGroup radioGroupAmountsView;
    private RadioButton radioAmountView;
    private RadioButton radioMinAmountView;
    private Receipt receipt;
    /**
     * Set by the radio click listeners and starts at the claimed amount.
     */
    private int mButtonClicked = BUTTON_CLAIM;

    /**
     * The superclass builds the arguments from the view model, so details are available once the
     * fragment is attached.
     */
    static AbstractEPaymentDetailsFragment newInstance(EPaymentViewModel epayment) {
        AbstractEPaymentDetailsFragment fragment = new EikaEPaymentDetailsFragment();
        fragment.setArguments(AbstractEPaymentDetailsFragment.newArguments(epayment));
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each field is tagged with the edit page it belongs to.
        amountView = getEditText(R.id.amount);
        amountView.setTag(DefaultEPaymentEditDetailsActivity.Page.AMOUNT_MIN);

        messageView = getEditText(R.id.message);
        messageView.setTag(DefaultEPaymentEditDetailsActivity.Page.MESSAGE);

        receiptView = getEditText(R.id.payment_receipt);
        receiptView.setTag(DefaultEPaymentEditDetailsActivity.Page.RECEIPT);

        // Defaults to NONE and is replaced by the name stored in onSaveInstanceState when the
        // fragment is recreated.
        receipt = Receipt.NONE;
        radioGroupAmountsView = (RadioGroup) findViewById(R.id.radioGroup_amounts);
        radioAmountView = (RadioButton) findViewById(R.id.radioButton_orig_amount);
        radioMinAmountView = (RadioButton) findViewById(R.id.radioButton_min_amount);

        if (savedInstanceState != null) {
            receipt = Receipt.valueOf(savedInstanceState.getString(DATA_RECEIPT));
        }
        // A click copies the original or minimum amount into details before redrawing, so the
        // amount text, the checked button and payable all follow the new amount.
        radioAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClicked = BUTTON_CLAIM;
                details.setAmount(details.getOrigAmount());
                /* Call updateView to change the Amount for the rendering. */
                updateView();
            }
        });
        radioMinAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClicked = BUTTON_MIN;
                details.setAmount(details.getMinimumAmount());
                /* Call updateView to change the Amount for the rendering. */
                updateView();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored by enum name so Receipt.valueOf can rebuild it in onActivityCreated.
        outState.putString(DATA_RECEIPT, receipt.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.epayment_details_fragment_eika, container, false);

        return view;
    }

    @Override
    protected void updateView() {
        super.updateView();

        // updateView can be reached before onActivityCreated has bound the views, and receiptView
        // stays null until then.
        if (receiptView == null) return;

        if (details.getReceipt() != null) {
            receiptView.setText(getString(details.getReceipt().getTextId()));
        }

        amountView.setText(getBankConfiguration().formatAmount(details.getAmount(), false));

        // With no minimum amount there is nothing to choose, so the group is hidden; nothing here
        // makes it visible again.
        if (details.getMinimumAmount() == null) {
            radioGroupAmountsView.setVisibility(View.GONE);
        }

        // The checked button follows from the amount value. With original 500 and minimum 100, an
        // amount of 100 checks the minimum button, and 250 checks neither. If original and minimum
        // are equal, the original button wins because it is tested first.
        if (details.getAmount() != null && details.getOrigAmount() != null && details.getAmount().getValue() == details
                .getOrigAmount().getValue()) {
            radioAmountView.setChecked(true);
        } else if (details.getMinimumAmount() != null && details.getAmount() != null && details.getAmount().getValue
                () == details.getMinimumAmount().getValue()) {
            radioMinAmountView.setChecked(true);
        } else {
            radioGroupAmountsView.clearCheck();
        }

        messageView.setText(details.getCreditorResource().getMessage());

        // Payable needs a debtor account id, a valid pay date, a non-AftaleGiro invoice, an amount
        // at or above the minimum, and the session handler's approval of the amount.
        // setEPaymentDetails and dataLoaded compute the same condition.
        payable = details.getDebtorResource() != null && !TextUtils.isEmpty(details
                .getDebtorResource().getId()) && isPaydateValid(details.getPaymentDate()) && !details.isAftaleGiro
                () && isAmountValid(details.getAmount()) && AbstractService.getSessionHandler().validateAmount(details.getAmount());

        getCallback().epaymentPayable(getEPayment());
    }

    @Override
    protected boolean isAmountValid(Amount amount) {
        // The lower bound is the minimum amount when there is one, otherwise 0. With a minimum of
        // 100, 99 fails and 100 passes; with no minimum, 0 passes, and a null amount always fails.
        return amount != null && amount.getValue() >= (details.getMinimumAmount() != null ? details.getMinimumAmount().getValue() : 0);
    }

    @Override
    protected void setDetails(final EPaymentViewModel details) {
        super.setDetails(details);
        // Receipt and message fields each get their own edit listener.
        AbstractEPaymentDetailsFragment.EditOnClickListener listener = new EditOnClickListener();

        attachListener(R.id.payment_receipt, listener);

        attachListener(R.id.message, new EditOnClickListener());
    }

    /**
     * Returns null when details are missing or of another view model type; the instanceof test
     * alone already rejects null.
     */
    private EFakturaModel getEFakturaModelDetails() {
        EPaymentViewModel details = getDetails();
        if (details != null && details instanceof EFakturaModel) {
            return (EFakturaModel) details;
        }

        return null;
    }

    @Override
    void pay() {

        final EFakturaModel eFakturaModel = getEFakturaModelDetails();

        if (eFakturaModel == null) {
            Log.w("NOEPaymentDetailsFragment", "eFakturaModel object not valid");
            return;
        }

        // Controls stay disabled and the pay action shows progress until the reply arrives. Only
        // the error path re-enables them, and on success the callback takes over.
        disableControls();
        showMenuProgressIndicator(R.id.action_pay);
        // The receipt choice is copied into the creditor resource before sending, since the
        // service is given the model itself.
        eFakturaModel.getCreditorResource().setReceiptChoice(eFakturaModel.getReceipt());
        EPaymentService.payEFaktura(new AbstractResponseListener<StatusMessage>(this) {
            @Override
            public void success(StatusMessage result) {

                DefaultToast.createText(getActivity(), R.string.epayment_success_label, Toast.LENGTH_LONG).show();
                getCallback().epaymentUpdated(getEPayment());

            }

            @Override
            public void error(NetworkError networkException, StatusMessage result) {
                super.error(networkException, result);
                enableControls();
                getCallback().epaymentUpdatingFailed(getEPayment());
            }

        }, eFakturaModel);
    }

    @Override
    public void setEPaymentDetails(EPaymentViewModel details) {

        // setDetails runs first so payable is judged on the new model.
        setDetails(details);

        payable = details.getDebtorResource() != null && !TextUtils.isEmpty(details
                .getDebtorResource().getId()) && isPaydateValid(details.getPaymentDate()) && !details.isAftaleGiro()
                && isAmountValid(details.getAmount()) && AbstractService.getSessionHandler().validateAmount(details.getAmount());

        getCallback().epaymentPayable(getEPayment());
    }

    @Override
    void deleteEPayment() {
        // After the service reply, the callback learns whether the deletion succeeded or failed,
        // and done() calls stopped().
        EPaymentService.deleteEFaktura(new AbstractTransactionResponseListener(this) {
                @Override
                public void success(StatusMessage result) {
                    callback.epaymentUpdated(getEPayment());
                }

                @Override
                public void error(NetworkError networkException, StatusMessage result) {
                    super.error(networkException, result);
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
        EPaymentService.getEFakturaUrl(new AbstractResponseListener<EFakturaUrl>(this) {
            @Override
            public void success(final EFakturaUrl result) {
                // A null or empty URL gives a toast in place of the web view. The progress dialog
                // is closed on both branches and on error.
                if (result.getUrl() != null && !TextUtils.isEmpty(result.getUrl())) {
                    cancelProgressDialog();

                    // The web view is titled with the invoice label from the current details.
                    final Intent launcherIntent = WebViewActivity.getLauncherIntent(getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(result.getUrl(), getDetails().getLabel(), null));
                    startActivity(launcherIntent);
                } else {
                    cancelProgressDialog();
                    DefaultToast.createText(getActivity(), R.string.epayment_welcome_openPDF_empty_label, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void error(NetworkError networkError, EFakturaUrl result) {
                super.error(networkError, result);
                cancelProgressDialog();
            }
        }, getEFakturaModelDetails());
    }

    @Override
    protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
        // Loading runs on a background task that only returns the current getEPayment();
        // dataLoaded then applies the result on completion.
        return new TaskProvider<Void, EPaymentViewModel>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> listener) {
                return new AbstractAsync<Void, EPaymentViewModel>(listener) {

                    @Override
                    protected EPaymentViewModel doInBackgroundImp(Void... params) throws Exception {
                        return getEPayment();
                    }

                }.execute();
            }

            @Override
            public void dataLoaded(EPaymentViewModel result) {
                // A null result is ignored, leaving the old details and sending no epaymentLoaded.
                if (result != null) {
                    setDetails(result);
                    payable = details.getDebtorResource() != null && !TextUtils.isEmpty(details
                            .getDebtorResource().getId()) && !details.isAftaleGiro() && isPaydateValid
                            (details.getPaymentDate()) && isAmountValid(details.getAmount())
                            && AbstractService.getSessionHandler().validateAmount(details.getAmount());
                    getCallback().epaymentLoaded(getEPayment());
                }
            }
        };
    }
}
