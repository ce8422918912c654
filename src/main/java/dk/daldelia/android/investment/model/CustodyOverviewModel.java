/*
 * Summarises all deposits: the total value, the available balance and the intraday change, plus
 * the details of each deposit.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

public class CustodyOverviewModel implements RestApiModel {

	private Amount totalValue;
	private Amount availableBalance;
	private Change intradayChange;
	private CustodyDetailsModel[] deposits;

	public Amount getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(Amount totalValue) {
		this.totalValue = totalValue;
	}

	public Amount getAvailableBalance() {
		return availableBalance;
	}

	public void setAvailableBalance(Amount availableBalance) {
		this.availableBalance = availableBalance;
	}

	public Change getIntradayChange() {
		return intradayChange;
	}

	public void setIntradayChange(Change intradayChange) {
		this.intradayChange = intradayChange;
	}

	/**
	 * On the first call with a null field, stores an empty array in it. Later calls then return
	 * that same instance rather than a new one each time, until setDeposits replaces it.
	 */
	public CustodyDetailsModel[] getDeposits() {
		if (deposits == null) {
			deposits = new CustodyDetailsModel[0];
		}
		return deposits;
	}

	public void setDeposits(CustodyDetailsModel[] deposits) {
		this.deposits = deposits;
	}
}
