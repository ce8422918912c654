/*
 * Holds a deposit's closed flag and the order types that may be used for trading in it.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

public class CustodyProperties implements RestApiModel {

	private boolean closed;
	private List<OrderType> tradeOptions;

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public List<OrderType> getTradeOptions() {
		return tradeOptions;
	}

	public void setTradeOptions(List<OrderType> tradeOptions) {
		this.tradeOptions = tradeOptions;
	}
}
