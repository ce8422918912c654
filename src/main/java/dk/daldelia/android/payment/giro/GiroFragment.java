/*
 * Shows and edits one giro payment card in a form. The static factories put either an outbox
 * entity key or a new payment into the fragment arguments, and onActivityCreated binds the form
 * fields. The base class then drives updateMode and refreshView. refreshView copies the payment's
 * debtor and creditor data into the fields, gives a new payment a default creditor type, and shows
 * or hides the note and receiver rows according to that type. Each refresh ends in
 * showCreditorHelper, which fetches the creditor name only for a new id that passes the modulo-11
 * check, and shows the name or the network error text under the field.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.CreditorInfo;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AccountFormatter;
import dk.daldelia.android.sharedpayment.EditMode;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

public class GiroFragment extends AbstractGiroFragment
{
    private EditText senderAccountView;
    private EditText giroTypeView;
    private EditText giroReferanceNo;
    private EditText giroReceiverAccount;
    private EditText amountView;
    private EditText dateView;
    private EditText senderMsgView;
    private EditText receiverMsgView;
    private TextView creditorNameHelperTextView;
    private ProgressBar creditorNameHelperProgressBar;
    /**
     * Creditor id of the last name lookup. It starts empty and is reset to null whenever the id is
     * empty or fails the check, so the next valid id always starts a new lookup.
     */
    private String mLastCreditorId = "";

    public static GiroFragment newInstance(OutboxPaymentListItem listItem)
    {
        GiroFragment frag = new GiroFragment();
        // Opens an existing outbox payment: the arguments carry only the list item's entity key,
        // not a payment object.
        Bundle args =  getBundle(listItem.getEntityKey());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Creates new Fragment for a giro
     *
     * @param accountNumber. If empty then checks whether there is a default account. If none found it leaves it empty
     * @return new fragment
     */
    public static GiroFragment newInstance(String accountNumber)
    {
        Payment<PaymentResourceCreditorPaymentCard> paymentCreditCard = OutboxDetailsPaymentCard.createNewPaymentObject();

        // With no account given, the debtor gets the default payment account's id and its account
        // object; if there is no default either, the debtor stays unset. A given number is stored
        // as the id only, without an account object.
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
        // New payments always open in New mode.
        return newInstance(paymentCreditCard, EditMode.New);
    }

    @SuppressWarnings("unchecked")
    private static GiroFragment newInstance(Payment<PaymentResourceCreditorPaymentCard> card, EditMode mode)
    {
        GiroFragment giroSendFrag = new GiroFragment();
        Bundle args = getBundle(card, mode);
        giroSendFrag.setArguments(args);
        return giroSendFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.giro, container, false);
    }

    @Override
    protected void onActivityCreated()
    {
        // updateMode and refreshView dereference these fields, so they rely on this binding having
        // run first.
        senderAccountView = setupEditText(R.id.giro_from_account, GiroPage.SENDER_ACCOUNT);
        giroTypeView = setupEditText(R.id.giro_card_type, GiroPage.GIRO_TYPE);
        giroReferanceNo = setupEditText(R.id.giro_card_from, GiroPage.GIRO_REFERANCE_NO);
        giroReceiverAccount = setupEditText(R.id.giro_card_to, GiroPage.GIRO_RECEIVER_ACCOUNT);
        amountView = setupEditText(R.id.giro_amount, GiroPage.AMOUNT);
        dateView = setupEditText(R.id.giro_date, GiroPage.DATE);
        senderMsgView = setupEditText(R.id.giro_from_note, GiroPage.SENDER_MESSAGE);
        receiverMsgView = setupEditText(R.id.giro_to_note, GiroPage.RECEIVER_MESSAGE);
        creditorNameHelperTextView = (TextView) findViewById(R.id.creditor_name_helper);
        creditorNameHelperProgressBar = (ProgressBar) findViewById(R.id.progressBarCircleBankName);
    }

    @Override
    protected void updateMode(EditMode mode)
    {
        super.updateMode(mode);
        // Read-only disables every field and any other mode enables them all; refreshView later
        // sets the reference number's state again from the creditor type.
        senderAccountView.setEnabled(mode != EditMode.ReadOnly);
        giroTypeView.setEnabled(mode != EditMode.ReadOnly);
        giroReferanceNo.setEnabled(mode != EditMode.ReadOnly);
        giroReceiverAccount.setEnabled(mode != EditMode.ReadOnly);
        amountView.setEnabled(mode != EditMode.ReadOnly);
        dateView.setEnabled(mode != EditMode.ReadOnly);
        senderMsgView.setEnabled(mode != EditMode.ReadOnly);
        receiverMsgView.setEnabled(mode != EditMode.ReadOnly);
    }

    @Override
    protected void refreshView(Payment<PaymentResourceCreditorPaymentCard> entityToEdit, EditMode mode)
    {
        super.refreshView(entityToEdit, mode);
        // A null payment leaves the fields as they were after the base refresh.
        if (entityToEdit == null)
        {
            return;
        }
        // This changes the payment itself: a new payment without a creditor type becomes FI71, so
        // the type-dependent branch below runs for it.
        if (entityToEdit.getCreditorResource().getCreditorType() == null && mode == EditMode.New)
        {
            entityToEdit.getCreditorResource().setCreditorType(CreditorType.FI71);
        }
        senderAccountView.setText(AccountFormatter.getAccountText(entityToEdit.getDebtorResource().getId()));
        senderMsgView.setText(entityToEdit.getDebtorResource().getMessage());
        amountView.setText(getBankConfiguration().formatAmount(entityToEdit.getAmount(), true));
        dateView.setText(getBankConfiguration().formatDate(entityToEdit.getPaymentDate()));
        receiverMsgView.setText(entityToEdit.getCreditorResource().getMessage());
        giroReceiverAccount.setText(entityToEdit.getCreditorResource().getId());
        if (entityToEdit.getCreditorResource().getCreditorType() != null)
        {
            // The receiver note row and the receiver row share the one hasReceiverMessage flag, so
            // they always show or hide together.
            findViewById(R.id.giro_to_note_layout).setVisibility(entityToEdit.getCreditorResource().getCreditorType().hasReceiverMessage() ? View.VISIBLE : View.GONE);
            findViewById(R.id.giro_to_receiver_layout).setVisibility(entityToEdit.getCreditorResource().getCreditorType().hasReceiverMessage() ? View.VISIBLE : View.GONE);
            // Editable only outside read-only mode and only when the type carries a reference
            // number. For a type without one, the field is set to null text even if the payment
            // holds a debtor identifier.
            giroReferanceNo.setEnabled(mode != EditMode.ReadOnly && entityToEdit.getCreditorResource().getCreditorType().hasReferanceNo());
            giroReferanceNo.setText(entityToEdit.getCreditorResource().getCreditorType().hasReferanceNo() ? entityToEdit.getCreditorResource().getDebtorIdentifier() : null);
            giroTypeView.setText(entityToEdit.getCreditorResource().getCreditorType().toString());
        }
        else
        {
            // Without a creditor type, the debtor identifier is shown unfiltered, and the type
            // field keeps whatever text it had before.
            giroReferanceNo.setText(entityToEdit.getCreditorResource().getDebtorIdentifier());
        }
        showCreditorHelper(entityToEdit.getCreditorResource().getId(), entityToEdit.getCreditorResource().getCreditorType());
    }

    @Override
    protected Validator getValidator(EditMode mode)
    {
        return ValidateGiro.getGiroValidator(mode);
    }

    /**
     * Only the id is compared with the cache, so changing the type while the id stays the same
     * does not start a new lookup. An empty id, or one failing ModuloCalculator.checkModuloEleven,
     * clears the helper text and the cache.
     */
    private void showCreditorHelper(String id, CreditorType type)
    {
        if (TextUtils.isEmpty(id))
        {
            creditorNameHelperTextView.setText("");
            mLastCreditorId = null;
            return;
        }
        if (!ModuloCalculator.checkModuloEleven(id))
        {
            creditorNameHelperTextView.setText("");
            mLastCreditorId = null;
            return;
        }
        // Example: two refreshes with the same valid id A send one request. An invalid id entered
        // in between resets the cache to null, so A is fetched again afterwards.
        if (mLastCreditorId == null || !mLastCreditorId.equals(id))
        {
            mLastCreditorId = id;
            // The progress bar shows and the old text is hidden until a reply arrives; done hides
            // the bar again.
            creditorNameHelperProgressBar.setVisibility(View.VISIBLE);
            creditorNameHelperTextView.setVisibility(View.GONE);
            creditorNameHelperTextView.setText("");
            // The type is sent as its getValue() string, or as null when no type is set.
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
            }, id, type != null ? type.getValue() : null);
        }
    }

    /**
     * Always answers false; no invoice request is made here, unlike in GiroFragmentSE.
     */
    @Override
    public boolean getInvoice()
    {
        return false;
    }
}
