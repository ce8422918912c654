/*
 * Plain data holder pairing a payment date with the amount paid, set and read only through its
 * accessors.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * One dividend paid by a security.
 */
public class Dividend implements RestApiModel {
	/**
	 * Timestamp carries the server's display text next to the date, unlike DataPoint's plain Date.
	 */
	private Timestamp date;
	private Amount amount;

	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}
}
