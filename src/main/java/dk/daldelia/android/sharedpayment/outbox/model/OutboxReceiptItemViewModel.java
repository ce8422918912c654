package dk.daldelia.android.sharedpayment.outbox.model;

import java.io.Serializable;

/**
 * The class to define the payment receipt item to show in the receipt list.
 */
public class OutboxReceiptItemViewModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The receipt is held by reference and not copied, so a change to the receipt shows through
	 * this view model.
	 */
	private OutboxReceipt mReceipt;

	/**
	 * Constructor to initialize the object
	 * @param receipt The created receipt with the values from server
	 */
	public OutboxReceiptItemViewModel(OutboxReceipt receipt) {
		this.mReceipt = receipt;
	}

	/**
	 * GET the receipt
	 * @return The receipt
	 */
	public OutboxReceipt getReceipt() {
		return mReceipt;
	}

	/**
	 * SET the receipt
	 * @param receipt The receipt
	 */
	public void setReceipt(OutboxReceipt receipt) {
		this.mReceipt = receipt;
	}
}
