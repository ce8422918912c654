/*
 * Holder for a receipt's payment lines and their amounts, which stay null until their setters are
 * called.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The payments of one receipt with their amounts per status.
 */
public class OutboxReceiptPayments implements RestApiModel {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no default array, so this may be null when never set.
	 */
	private LineItem[] lineItems;
	private PaymentsAmounts paymentsAmounts;

	public LineItem[] getLineItems() {
		return lineItems;
	}

	public void setLineItems(LineItem[] lineItems) {
		this.lineItems = lineItems;
	}

	public PaymentsAmounts getPaymentsAmounts() {
		return paymentsAmounts;
	}

	public void setPaymentsAmounts(PaymentsAmounts paymentsAmounts) {
		this.paymentsAmounts = paymentsAmounts;
	}
}
