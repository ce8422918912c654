/*
 * Pairs an absolute change amount with a relative factor, for example an intraday movement of a
 * deposit or a security.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

public class Change implements RestApiModel {
	private Amount delta;
	private Factor factor;

	public Amount getDelta() {
		return delta;
	}

	public void setDelta(Amount delta) {
		this.delta = delta;
	}

	public Factor getFactor() {
		return factor;
	}

	public void setFactor(Factor factor) {
		this.factor = factor;
	}
}
