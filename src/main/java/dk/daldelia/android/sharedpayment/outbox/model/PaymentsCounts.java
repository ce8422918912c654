/*
 * Plain serializable holder of a receipt's payment counts, with total and one count per status,
 * each set on its own.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import java.io.Serializable;

/**
 * The number of payments of a receipt per status.
 */
public class PaymentsCounts implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The total is stored, not computed: getTotal returns whatever was set, even if it differs
	 * from the sum of the four status counts; any count never set stays 0.
	 */
	private int total;
	private int approved;
	private int rejected;
	private int received;
	private int waiting;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getApproved() {
		return approved;
	}

	public void setApproved(int approved) {
		this.approved = approved;
	}

	public int getRejected() {
		return rejected;
	}

	public void setRejected(int rejected) {
		this.rejected = rejected;
	}

	public int getReceived() {
		return received;
	}

	public void setReceived(int received) {
		this.received = received;
	}

	public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}
}
