/*
 * One level of order depth, with the bid side and the ask side each described by an OrderAmount.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class OrderDepth implements RestApiModel {

	private OrderAmount bid;
	private OrderAmount ask;

	public OrderAmount getBid() {
		return bid;
	}

	public void setBid(OrderAmount bid) {
		this.bid = bid;
	}

	public OrderAmount getAsk() {
		return ask;
	}

	public void setAsk(OrderAmount ask) {
		this.ask = ask;
	}
}
