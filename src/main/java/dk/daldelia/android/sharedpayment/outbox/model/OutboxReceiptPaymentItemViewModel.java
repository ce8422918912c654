package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.Amount;

import java.io.Serializable;

/**
 * The class to define the payment receipt item to show in the receipt list.
 */
public class OutboxReceiptPaymentItemViewModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The view type is final and fixed at construction. Text and sum are null when the
	 * two-argument constructor is used.
	 */
	private final int mViewType;
	private LineItem mReceiptPayment;
	private String mText;
	private Amount mSum;

	/**
	 * Constructor to initialize the object
	 * @param viewType The view type
	 * @param receiptPayment The created payment with the values from server
	 */
	public OutboxReceiptPaymentItemViewModel(int viewType, LineItem receiptPayment) {
		// Passes null text and null sum, so callers must handle both being null.
		this(viewType, receiptPayment, null, null);
	}

	/**
	 * Constructor to initialize the object
	 * @param viewType The view type
	 * @param receiptPayment the created payment with the values from server
	 * @param text The different texts to show in the list
	 * @param sum The sums to show in the separator view
	 */
	public OutboxReceiptPaymentItemViewModel(int viewType, LineItem receiptPayment, String text, Amount sum) {
		this.mViewType = viewType;
		this.mReceiptPayment = receiptPayment;
		this.mText = text;
		this.mSum = sum;
	}

	/**
	 * GET the view type
	 * @return The view type
	 */
	public int getViewType() {
		return mViewType;
	}

	/**
	 * GET the receipt payment
	 * @return The payment
	 */
	public LineItem getReceiptPayment() {
		return mReceiptPayment;
	}

	/**
	 * SET the receipt payment
	 * @param receiptPayment THe payment item
	 */
	public void setReceiptPayment(LineItem receiptPayment) {
		this.mReceiptPayment = receiptPayment;
	}

	/**
	 * Get the text
	 * @return The text
	 */
	public String getText() {
		return mText;
	}

	/**
	 * SET the text
	 * @param text The text
	 */
	public void setText(String text) {
		this.mText = text;
	}

	/**
	 * GET the sum
	 * @return The sum
	 */
	public Amount getSum() {
		return mSum;
	}

	/**
	 * SET the sum
	 * @param sum The sum
	 */
	public void setSum(Amount sum) {
		this.mSum = sum;
	}

}
