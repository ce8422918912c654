/*
 * One side of an order book level: the quantity, the price per unit and the resulting amount, the
 * latter two held as BaseAmount.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class OrderAmount implements RestApiModel {

	private Quantity quantity;
	private BaseAmount price;
	private BaseAmount amount;

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}

	public BaseAmount getPrice() {
		return price;
	}

	public void setPrice(BaseAmount price) {
		this.price = price;
	}

	public BaseAmount getAmount() {
		return amount;
	}

	public void setAmount(BaseAmount amount) {
		this.amount = amount;
	}
}
