/*
 * Pairs a market index with the securities it lists. The securities array is returned as stored
 * and may be null.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class MarketIndexContent implements RestApiModel {

	private MarketIndex index;
	private SecurityModel[] securities;

	public MarketIndex getIndex() {
		return index;
	}

	public void setIndex(MarketIndex index) {
		this.index = index;
	}

	public SecurityModel[] getSecurities() {
		return securities;
	}

	public void setSecurities(SecurityModel[] securities) {
		this.securities = securities;
	}
}
