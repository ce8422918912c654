/*
 * Turns a double into a BaseAmount that stores an unscaled long and a decimal scale, taken from
 * BigDecimal.valueOf. The currency may be null.
 */
package dk.daldelia.android.investment.helper;

import dk.daldelia.android.investment.model.BaseAmount;
import dk.daldelia.android.model.enumeration.CurrencyType;

import java.math.BigDecimal;

public class AmountHelper {

	public static BaseAmount makeBaseAmount(double amount) {
		return makeBaseAmount(amount, null);
	}

	public static BaseAmount makeBaseAmount(double amount, CurrencyType currency) {
		BigDecimal bigDecimal = BigDecimal.valueOf(amount);

		BaseAmount baseAmount = new BaseAmount();
		// For example, 12.5 gives value 125 and scale 1, and 100.0 gives value 1000 and scale 1.
		baseAmount.setValue(bigDecimal.unscaledValue().longValue());
		baseAmount.setScale(bigDecimal.scale());
		baseAmount.setCurrency(currency);
		return baseAmount;
	}

}
