/*
 * Fills and edits a giro payment in a form with sender account, receiver account, OCR field (the
 * creditor's debtor identifier), amount, date and two messages. Factories, field binding and the
 * base-class hooks follow the same path as in GiroFragment. A payment linked to an invoice locks
 * the receiver account and OCR fields, and also the receiver message when the invoice carries an
 * OCR value. refreshView treats the OCR row and the receiver-message row as alternatives, formats
 * the receiver account by creditor type, and asks showCreditorHelper for the creditor's name. That
 * name is fetched again whenever the id or the type changes. getInvoice fetches an invoice link
 * and opens it in WebViewActivity.
 */
package dk.daldelia.android.payment.giro;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.WebViewActivity;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

public class GiroFragmentSE extends AbstractGiroFragment
{
    private EditText senderAccountView;
    private EditText receiverAccountView;
    private EditText receiverOcrView;
    private EditText amountView;
    private EditText dateView;
    private EditText senderMsgView;
    private EditText receiverMsgView;
    private TextView creditorNameHelperTextView;
    private ProgressBar creditorNameHelperProgressBar;
    /**
     * Row that holds the creditor name helper; it is hidden while there is no creditor id.
     */
    private View tableRowCreditor;
    /**
     * Unlike GiroFragment, this cache is never set to null. mLastCreditorType, however, starts as
     * null until the first lookup.
     */
    private String mLastCreditorId = "";
    /**
     * Type used in the last lookup; together with mLastCreditorId it decides whether
     * showCreditorHelper sends a new request.
     */
    private CreditorType mLastCreditorType;

    public static GiroFragmentSE newInstance(OutboxPaymentListItem listItem)
    {
        GiroFragmentSE frag = new GiroFragmentSE();
        // Opens an existing outbox payment by entity key alone.
        Bundle args = getBundle(listItem.getEntityKey());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Creates new Fragment for a giro
     *
     * @param accountNumber. If empty then checks whether there is a default account. If none found it leaves it empty
     * @return new fragment
     */
    public static GiroFragmentSE newInstance(String accountNumber)
    {
        Payment<PaymentResourceCreditorPaymentCard> paymentCreditCard = OutboxDetailsPaymentCard.createNewPaymentObject();

        // Same default-account fallback as in GiroFragment.newInstance(String): an empty number
        // takes the default account's id and account object, and a given number is stored as the
        // id only.
        if (TextUtils.isEmpty(accountNumber))
        {
            String accountId = AccountService.getDefaultPaymentAccountId();
            if (!TextUtils.isEmpty(accountId))
            {

                paymentCreditCard.getDebtorResource().setId(accountId);
                paymentCreditCard.getDebtorResource().setAccount(AccountService.getAccountById(accountId));
            }

        }
        else
        {
            paymentCreditCard.getDebtorResource().setId(accountNumber);
        }
        return newInstance(paymentCreditCard, EditMode.New);
    }

    @SuppressWarnings("unchecked")
    private static GiroFragmentSE newInstance(Payment<PaymentResourceCreditorPaymentCard> card, EditMode mode)
    {
        GiroFragmentSE giroSendFrag = new GiroFragmentSE();
        Bundle args = getBundle(card, mode);
        giroSendFrag.setArguments(args);
        return giroSendFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.giro_se, container, false);
    }

    @Override
    protected void onActivityCreated()
    {
        senderAccountView = setupEditText(R.id.giro_from_account, GiroPage.SENDER_ACCOUNT);
        amountView = setupEditText(R.id.giro_amount, GiroPage.AMOUNT);
        dateView = setupEditText(R.id.giro_date, GiroPage.DATE);
        senderMsgView = setupEditText(R.id.giro_from_note, GiroPage.SENDER_MESSAGE);
        receiverAccountView = setupEditText(R.id.giro_receiver_account, GiroPage.RECEIVER_ACCOUNT);
        receiverOcrView = setupEditText(R.id.giro_ocr, GiroPage.RECEIVER_OCR);
        receiverMsgView = setupEditText(R.id.giro_to_note, GiroPage.RECEIVER_MESSAGE);
        creditorNameHelperTextView = (TextView) findViewById(R.id.creditor_name_helper);
        creditorNameHelperProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleCreditorName);
        tableRowCreditor = findViewById(R.id.tableRow_creditor);
    }

    @Override
    protected void updateMode(EditMode mode)
    {
        super.updateMode(mode);
        // Fetched here to pass to enableRecipientMessageView; isInvoice reads the payment data
        // again on its own.
        OutboxDetailsPaymentCard paymentData = getPaymentData();
        senderAccountView.setEnabled(mode != EditMode.ReadOnly);
        amountView.setEnabled(mode != EditMode.ReadOnly);
        dateView.setEnabled(mode != EditMode.ReadOnly);
        senderMsgView.setEnabled(mode != EditMode.ReadOnly);
        // An invoice payment keeps its receiver account and OCR fixed, so both stay disabled in
        // every mode.
        receiverAccountView.setEnabled(mode != EditMode.ReadOnly && !isInvoice());
        receiverOcrView.setEnabled(mode != EditMode.ReadOnly && !isInvoice());

        receiverMsgView.setEnabled(enableRecipientMessageView(mode, paymentData));

    }

    /**
     * True only when payment data exists and has an invoice attached.
     */
    private boolean isInvoice()
    {
        OutboxDetailsPaymentCard paymentData = getPaymentData();
        return paymentData != null && paymentData.getInvoice() != null;
    }

    /**
     * Enabled when not read-only and either the payment is not an invoice or the invoice has no
     * OCR value. Example: an invoice with OCR set, in New mode, gives false; the same invoice with
     * an empty OCR gives true.
     */
    private boolean enableRecipientMessageView(EditMode mode, final OutboxDetailsPaymentCard paymentData)
    {
        //Fall back to an empty card when there is no payment data
        OutboxDetailsPaymentCard data = paymentData;
        // A null card is replaced by an empty one so that the identifier lookup below has an
        // object to read.
        if (paymentData == null)
        {
            data = new OutboxDetailsPaymentCard();

        }
        return mode != EditMode.ReadOnly && (!isInvoice() || TextUtils.isEmpty(data.getCreditorResource().getDebtorIdentifier()));
    }

    @Override
    protected void refreshView(Payment<PaymentResourceCreditorPaymentCard> entityToEdit, EditMode mode)
    {
        super.refreshView(entityToEdit, mode);
        // Debtor fields are filled only when a debtor resource exists; otherwise they keep their
        // earlier text. The payment itself is expected to be non-null here.
        if (entityToEdit.getDebtorResource() != null)
        {
            senderAccountView.setText(AccountFormatter.getAccountText(entityToEdit.getDebtorResource().getId()));
            senderMsgView.setText(entityToEdit.getDebtorResource().getMessage());
        }
        amountView.setText(getBankConfiguration().formatAmount(entityToEdit.getAmount(), true));
        dateView.setText(getBankConfiguration().formatDate(entityToEdit.getPaymentDate()));
        PaymentResourceCreditorPaymentCard creditorResource = entityToEdit.getCreditorResource();
        CreditorType creditorType = creditorResource.getCreditorType();
        String id = creditorResource.getId();
        // The creditor type formats the raw id; if either the type or the id is missing, the field
        // shows empty text.
        String formattedAccount = (creditorType != null && id != null) ? creditorType.formatAccount(id) : "";
        receiverAccountView.setText(formattedAccount);
        receiverOcrView.setText(entityToEdit.getCreditorResource().getDebtorIdentifier());
        receiverMsgView.setText(entityToEdit.getCreditorResource().getMessage());
        // OCR and receiver message exclude each other: the note row shows only while OCR is empty,
        // and the OCR row only while the message is empty. Example: OCR set and message empty
        // hides the note row and shows the OCR row; when both are empty, both rows show.
        findViewById(R.id.giro_to_note_layout).setVisibility(TextUtils.isEmpty(entityToEdit.getCreditorResource().getDebtorIdentifier()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.giro_ocr_layout).setVisibility(TextUtils.isEmpty(entityToEdit.getCreditorResource().getMessage()) ? View.VISIBLE : View.GONE);
        showCreditorHelper(entityToEdit.getCreditorResource().getId(), entityToEdit.getCreditorResource().getCreditorType());
    }

    @Override
    protected Validator getValidator(EditMode mode)
    {
        return ValidateGiroSE.getGiroValidator(mode);
    }

    /**
     * Returns true when an invoice request was started, and false when one is already running or
     * the payment has no invoice.
     */
    @Override
    public boolean getInvoice()
    {
        if (!isRunning() && getPaymentData().getInvoice() != null)
        {
            runAndShowProgressIndicator();
            OutboxService.getEpaymentInvoice(getPaymentData().getInvoice().getInvoidId(), new AbstractResponseListener<EPaymentInvoiceLinkResponse>(this)
            {
                @Override
                public void error(NetworkError networkException, EPaymentInvoiceLinkResponse responseData)
                {
                    super.error(networkException, responseData);
                }


                @Override
                public void success(final EPaymentInvoiceLinkResponse response)
                {
                    // Opens the invoice link in a WebViewActivity configured with the link, the
                    // creditor name and the response ticket.
                    Intent intent = WebViewActivity.getLauncherIntent(getActivity(), WebViewActivity.WebViewConfiguration.getNormalConfiguration(response.getLink(), getPaymentData().getCreditorResource().getCreditorName(), response.getTicket()));
                    startActivity(intent);
                }

                @Override
                public void done()
                {
                    super.done();
                    // Hides the indicator shown by runAndShowProgressIndicator once the request
                    // has finished.
                    stopAndHideProgressIndicator();
                }

            });
            return true;
        }
        return false;
    }

    /**
     * An empty id hides the whole creditor row and clears the text but keeps both cache fields as
     * they are.
     */
    private void showCreditorHelper(String id, CreditorType type)
    {
        if (TextUtils.isEmpty(id))
        {
            creditorNameHelperTextView.setText("");
            tableRowCreditor.setVisibility(View.GONE);
            return;
        }
        // A new request goes out when either the id or the type differs from the last lookup.
        // Example: id A with type X and then id A with type Y sends two requests. Since the type
        // cache starts null, the first non-empty id always differs from the initial empty id.
        if (!mLastCreditorId.equals(id) || mLastCreditorType != type)
        {
            mLastCreditorId = id;
            mLastCreditorType = type;
            tableRowCreditor.setVisibility(View.VISIBLE);
            creditorNameHelperProgressBar.setVisibility(View.VISIBLE);
            creditorNameHelperTextView.setVisibility(View.GONE);
            creditorNameHelperTextView.setText("");
            // The type is sent as its enum name(), not as getValue() as in GiroFragment, or as
            // null when no type is set.
            AccountService.getCreditorName(new AbstractResponseListener<CreditorInfo>(this)
            {
                @Override
                public void success(CreditorInfo creditor)
                {
                    creditorNameHelperTextView.setText(creditor.getName());
                    creditorNameHelperTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void error(NetworkError networkError, CreditorInfo responseData)
                {
                    creditorNameHelperTextView.setText(networkError.getMessage());
                    creditorNameHelperTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void done()
                {
                    creditorNameHelperProgressBar.setVisibility(View.GONE);
                }
            }, id, type != null ? type.name() : null);
        }
    }

}
