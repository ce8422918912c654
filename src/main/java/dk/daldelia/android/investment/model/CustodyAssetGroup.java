/*
 * Groups a deposit's details with its content groups. Unlike CustodyContent, the array getter here
 * may return null.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class CustodyAssetGroup implements RestApiModel {

	private CustodyDetailsModel deposit;
	private CustodyContentGroup[] depositContentGroups;

	public CustodyDetailsModel getDeposit() {
		return deposit;
	}

	public void setDeposit(CustodyDetailsModel deposit) {
		this.deposit = deposit;
	}

	public CustodyContentGroup[] getDepositContentGroups() {
		return depositContentGroups;
	}

	public void setDepositContentGroups(CustodyContentGroup[] depositContentGroups) {
		this.depositContentGroups = depositContentGroups;
	}
}
