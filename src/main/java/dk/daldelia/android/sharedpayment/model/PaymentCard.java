package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.Invoice;

/**
 * A payment to a payment card (giro) creditor, with the invoice it pays.
 */
public class PaymentCard extends Payment<PaymentResourceCreditorPaymentCard> {

    private static final long serialVersionUID = 1L;

    private Invoice invoice;

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }
}
