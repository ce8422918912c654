package dk.daldelia.android.payment.einvoice.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

/**
 * A Swedish e-invoice: a payment to a giro creditor together with the e-invoice it pays.
 */
public class EInvoiceSE extends Payment<PaymentResourceCreditorPaymentCard> {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity to send back for details and specification; the payment fields come from
	 * Payment.
	 */
	private EInvoice einvoice;

	public EInvoice getEinvoice() {
		return einvoice;
	}

	public void setEinvoice(EInvoice einvoice) {
		this.einvoice = einvoice;
	}
}
