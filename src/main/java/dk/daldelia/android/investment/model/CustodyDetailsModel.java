/*
 * Extends the basic custody model with the deposit's balance, total value and intraday change.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;

public class CustodyDetailsModel extends CustodyModel {

	private Amount availableBalance;
	private Amount depositValue;
	private Change intradayChange;

	public Amount getAvailableBalance() {
		return availableBalance;
	}

	public void setAvailableBalance(Amount availableBalance) {
		this.availableBalance = availableBalance;
	}

	public Amount getDepositValue() {
		return depositValue;
	}

	public void setDepositValue(Amount depositValue) {
		this.depositValue = depositValue;
	}

	public Change getIntradayChange() {
		return intradayChange;
	}

	public void setIntradayChange(Change intradayChange) {
		this.intradayChange = intradayChange;
	}

	/**
	 * Returns the name inherited from CustodyModel, so string conversion of this object yields the
	 * deposit name, or null when none is set.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
