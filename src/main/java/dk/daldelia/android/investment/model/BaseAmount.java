/*
 * Holds a monetary amount as a whole-number value plus a scale and currency, along with
 * ready-formatted display strings supplied by the server. It is nested inside order and price
 * models such as OrderAmount and PriceLimit.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.CurrencyType;

public class BaseAmount implements RestApiModel {
	private long value;
	private int scale;
	private CurrencyType currency;
	private String localizedValue;
	private String localizedValueWithCurrency;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public CurrencyType getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyType currency) {
		this.currency = currency;
	}

	public String getLocalizedValue() {
		return localizedValue;
	}

	public void setLocalizedValue(String localizedValue) {
		this.localizedValue = localizedValue;
	}

	public String getLocalizedValueWithCurrency() {
		return localizedValueWithCurrency;
	}

	public void setLocalizedValueWithCurrency(String localizedValueWithCurrency) {
		this.localizedValueWithCurrency = localizedValueWithCurrency;
	}

	/**
	 * Copies only the value, scale and currency, so both localized strings stay null until set
	 * separately. A null argument throws a NullPointerException.
	 */
	public static BaseAmount fromAmount(Amount value) {
		BaseAmount amount = new BaseAmount();
		amount.setValue(value.getValue());
		amount.setScale(value.getScale());
		amount.setCurrency(value.getCurrency());
		return amount;
	}
}
