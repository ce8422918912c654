/*
 * Pairs an ISO country code with its localized display name, as two plain server-supplied strings.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class CountryCode implements RestApiModel {
	private String isoCountryCode;
	private String localizedCountryName;

	public String getIsoCountryCode() {
		return isoCountryCode;
	}
	public void setIsoCountryCode(String isoCountryCode) {
		this.isoCountryCode = isoCountryCode;
	}
	public String getLocalizedCountryName() {
		return localizedCountryName;
	}
	public void setLocalizedCountryName(String localizedCountryName) {
		this.localizedCountryName = localizedCountryName;
	}
}
