/*
 * Describes one holding in a custody deposit: the security held, the quantity held, and the
 * holding's value in the default currency.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

public class CustodyAsset implements RestApiModel {

	private SecurityModel security;
	private Quantity quantity;
	private Amount valueDefaultCurrency;
	/**
	 * Set when the value is based on a closing price rather than a current one; it defaults to
	 * false.
	 */
	private boolean closingPrice;

	public SecurityModel getSecurity() {
		return security;
	}

	public void setSecurity(SecurityModel security) {
		this.security = security;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}

	public Amount getValueDefaultCurrency() {
		return valueDefaultCurrency;
	}

	public void setValueDefaultCurrency(Amount valueDefaultCurrency) {
		this.valueDefaultCurrency = valueDefaultCurrency;
	}

	public boolean isClosingPrice() {
		return closingPrice;
	}

	public void setClosingPrice(boolean closingPrice) {
		this.closingPrice = closingPrice;
	}
}
