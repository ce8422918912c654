/*
 * Links a custody deposit to the quantity of a security held in it.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class CustodySecurity implements RestApiModel {

	private CustodyModel deposit;
	private Quantity quantity;

	public CustodyModel getDeposit() {
		return deposit;
	}

	public void setDeposit(CustodyModel deposit) {
		this.deposit = deposit;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}
}
