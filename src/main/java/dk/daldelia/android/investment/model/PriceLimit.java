/*
 * A price together with the minimum and maximum quantities allowed at that price.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class PriceLimit implements RestApiModel {

	private BaseAmount value;
	private Quantity minimum;
	private Quantity maximum;

	public BaseAmount getValue() {
		return value;
	}

	public void setValue(BaseAmount value) {
		this.value = value;
	}

	public Quantity getMinimum() {
		return minimum;
	}

	public void setMinimum(Quantity minimum) {
		this.minimum = minimum;
	}

	public Quantity getMaximum() {
		return maximum;
	}

	public void setMaximum(Quantity maximum) {
		this.maximum = maximum;
	}
}
