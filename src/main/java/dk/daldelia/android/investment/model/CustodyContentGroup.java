/*
 * Collects the holdings of one security type within a deposit, with the type's localized label for
 * display.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class CustodyContentGroup implements RestApiModel {

	private SecurityType securityType;
	private String securityTypeLocalized;
	private CustodyAsset[] depositAssets;

	public SecurityType getSecurityType() {
		return securityType;
	}

	public void setSecurityType(SecurityType securityType) {
		this.securityType = securityType;
	}

	public String getSecurityTypeLocalized() {
		return securityTypeLocalized;
	}

	public void setSecurityTypeLocalized(String securityTypeLocalized) {
		this.securityTypeLocalized = securityTypeLocalized;
	}

	public CustodyAsset[] getDepositAssets() {
		// Returns a fresh empty array while the field is null, so iteration is safe, but the field
		// itself stays null and setters may still pass null.
		return depositAssets == null ? new CustodyAsset[0] : depositAssets;
	}

	public void setDepositAssets(CustodyAsset[] depositAssets) {
		this.depositAssets = depositAssets;
	}
}
