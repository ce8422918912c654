package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A number of units, with the server's localized text for it.
 */
public class Quantity implements RestApiModel {
	/**
	 * The number for calculation. The localized text is kept apart and is not derived from it
	 * here, so the two are not kept in step.
	 */
	private double quantity;
	private String localizedQuantity;

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public String getLocalizedQuantity() {
		return localizedQuantity;
	}

	public void setLocalizedQuantity(String localizedQuantity) {
		this.localizedQuantity = localizedQuantity;
	}
}
