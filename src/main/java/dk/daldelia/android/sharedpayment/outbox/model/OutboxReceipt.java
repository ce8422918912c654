package dk.daldelia.android.sharedpayment.outbox.model;

import java.io.Serializable;

/**
 * The outbox for the different payments.
 */
public class OutboxReceipt implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * All fields are plain Strings or Serializable holders, which keeps this class
	 * Java-serializable. There are no Jackson annotations, so mapping relies on the default
	 * naming.
	 */
	private String id;
	/**
	 * This holds the raw server value. receivedDateText holds the display form, and the two are
	 * set separately, so nothing keeps them in sync.
	 */
	private String receivedDateTime;
	private String receivedDateText;
	private PaymentsCounts paymentsCounts;
	private PaymentsAmounts paymentsAmounts;

	/**
	 * GET the id
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * GET the unparsed received date from server
	 * @return The unparsed received date
	 */
	public String getReceivedDateTime() {
		return receivedDateTime;
	}

	/**
	 * SET the received date from server
	 * @param receivedDateTime The unparsed received date
	 */
	public void setReceivedDateTime(String receivedDateTime) {
		this.receivedDateTime = receivedDateTime;
	}

	/**
	 * GET the date time to be shown
	 * @return The parsed date
	 */
	public String getReceivedDateText() {
		return receivedDateText;
	}

	/**
	 * SET the id
	 * @param id The id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * SET the date time to be shown
	 * @param receivedDateText The date time to be shown
	 */
	public void setReceivedDateText(String receivedDateText) {
		this.receivedDateText = receivedDateText;
	}

	/**
	 * GET the payments counts
	 * @return The payments counts
	 */
	public PaymentsCounts getPaymentsCounts() {
		return paymentsCounts;
	}

	/**
	 * SET the payments count
	 * @param paymentCounts The resulting counts from the payments in batch
	 */
	public void setPaymentsCounts(PaymentsCounts paymentCounts) {
		this.paymentsCounts = paymentCounts;
	}

	/**
	 * GET the payments amounts
	 * @return The payments amounts
	 */
	public PaymentsAmounts getPaymentsAmounts() {
		return paymentsAmounts;
	}

	/**
	 * SET the payments amounts
	 * @param paymentAmounts The resulting amounts from the payments in batch
	 */
	public void setPaymentsAmounts(PaymentsAmounts paymentAmounts) {
		this.paymentsAmounts = paymentAmounts;
	}

}
