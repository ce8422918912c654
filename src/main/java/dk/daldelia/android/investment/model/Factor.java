/*
 * Holds a relative change as a raw double together with two formatted strings from the server.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class Factor implements RestApiModel {
	private double factor;
	private String localized;
	private String localizedWithPercent;

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public String getLocalized() {
		return localized;
	}

	public void setLocalized(String localized) {
		this.localized = localized;
	}

	public String getLocalizedWithPercent() {
		return localizedWithPercent;
	}

	public void setLocalizedWithPercent(String localizedWithPercent) {
		this.localizedWithPercent = localizedWithPercent;
	}
	
	/**
	 * Prefixes a plus only for strictly positive factors. For example, 0.05 with "5 %" gives "+5
	 * %", while zero and negative factors get the string unchanged.
	 */
	public String getLocalizedWithPercentAndPlus() {
		return (factor > 0.0 ? "+" : "") +  getLocalizedWithPercent();
    }
}
