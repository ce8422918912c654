/*
 * Holds a buy amount and a sell amount as a plain pair.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;

public class FixedPrice {

	private Amount buy;
	private Amount sell;

	public Amount getBuy() {
		return buy;
	}
	public void setBuy(Amount buy) {
		this.buy = buy;
	}
	public Amount getSell() {
		return sell;
	}
	public void setSell(Amount sell) {
		this.sell = sell;
	}
}
