package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.Amount;

import java.io.Serializable;

/**
 * The class defining the category for the payments
 */
public class PaymentsAmounts implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each amount may be null until it is set. Nothing here keeps the total equal to the sum of
	 * the other amounts.
	 */
	private Amount total;
	private Amount approved;
	private Amount rejected;
	private Amount received;
	private Amount waiting;

	/**
	 * GET the total amount
	 * @return The total amount
	 */
	public Amount getTotal() {
		return total;
	}

	/**
	 * SET the total amount
	 * @param total The total amount
	 */
	public void setTotal(Amount total) {
		this.total = total;
	}

	/**
	 * GET the approved amount
	 * @return The amount
	 */
	public Amount getApproved() {
		return approved;
	}

	/**
	 * SET the approved amount
	 * @param approved The amount
	 */
	public void setApproved(Amount approved) {
		this.approved = approved;
	}

	/**
	 * GET the rejected amount
	 * @return The rejected amount
	 */
	public Amount getRejected() {
		return rejected;
	}

	/**
	 * SET the rejected amount
	 * @param rejected The rejected amount
	 */
	public void setRejected(Amount rejected) {
		this.rejected = rejected;
	}

	/**
	 * GET the received amount
	 * @return The received amount
	 */
	public Amount getReceived() {
		return received;
	}

	/**
	 * SET the received amount
	 * @param received The received amount
	 */
	public void setReceived(Amount received) {
		this.received = received;
	}

	/**
	 * GET the waiting amount
	 * @return The waiting amount
	 */
	public Amount getWaiting() {
		return waiting;
	}

	/**
	 * SET the waiting amount
	 * @param waiting The waiting amount
	 */
	public void setWaiting(Amount waiting) {
		this.waiting = waiting;
	}
}
