/*
 * Wraps a deposit's details together with its holdings, which are split into content groups by
 * security type.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class CustodyContent implements RestApiModel {

	private CustodyDetailsModel depositDetails;
	private CustodyContentGroup[] depositContentGroups;

	public CustodyDetailsModel getDepositDetails() {
		return depositDetails;
	}

	public void setDepositDetails(CustodyDetailsModel depositDetails) {
		this.depositDetails = depositDetails;
	}

	public CustodyContentGroup[] getDepositContentGroups() {
		// A null field yields a new empty array on every call without storing it, so callers can
		// loop without a null check.
		return depositContentGroups == null ? new CustodyContentGroup[0] : depositContentGroups;
	}

	public void setDepositContentGroups(CustodyContentGroup[] depositContentGroups) {
		this.depositContentGroups = depositContentGroups;
	}
}
