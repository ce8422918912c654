/*
 * Serializable holder for one payment line of a receipt, filled through its setters and read
 * through its getters, as returned in the array from OutboxReceiptPayments.getLineItems.
 */
package dk.daldelia.android.sharedpayment.outbox.model;

import dk.daldelia.android.model.Amount;

import java.io.Serializable;

/**
 * One payment of a receipt.
 */
public class LineItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as Object; this class only stores and returns it, without looking at its value.
	 */
	private Object entityKey;
	/** APPROVED, RECEIVED, WAITING or REJECTED */
	private String status;
	/**
	 * The debtor account and payment date are kept as ready-made text, and nothing here parses or
	 * formats them.
	 */
	private String debtorAccountText;
	private Amount amount;
	private String paymentDateText;

	public Object getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(Object entityKey) {
		this.entityKey = entityKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDebtorAccountText() {
		return debtorAccountText;
	}

	public void setDebtorAccountText(String debtorAccountText) {
		this.debtorAccountText = debtorAccountText;
	}

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	public String getPaymentDateText() {
		return paymentDateText;
	}

	public void setPaymentDateText(String paymentDateText) {
		this.paymentDateText = paymentDateText;
	}
}
