/*
 * Holds the buy and sell price limits for instant trading, each with a price and quantity bounds.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class InstantPrice implements RestApiModel {

	private PriceLimit buy;
	private PriceLimit sell;

	public PriceLimit getBuy() {
		return buy;
	}

	public void setBuy(PriceLimit buy) {
		this.buy = buy;
	}

	public PriceLimit getSell() {
		return sell;
	}

	public void setSell(PriceLimit sell) {
		this.sell = sell;
	}
}
