/*
 * Plain data holder for one market index: an id and name, the current value, the intraday change,
 * the country code and the quote delay. It is filled through its setters and read through its
 * getters, with no checks between fields.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

/**
 * A stock market index with its value, intraday change, country and quote delay in seconds.
 */
public class MarketIndex implements RestApiModel {
	private String id;
	private String name;
	private Amount value;
	private Change intradayChange;
	/**
	 * CountryCode is a separate model type, so an unset country stays null rather than empty.
	 */
	private CountryCode countryCode;
	/**
	 * A primitive int, so it reads 0 when the delay was never set.
	 */
	private int delay;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Amount getValue() {
		return value;
	}

	public void setValue(Amount value) {
		this.value = value;
	}

	public Change getIntradayChange() {
		return intradayChange;
	}

	public void setIntradayChange(Change intradayChange) {
		this.intradayChange = intradayChange;
	}

	public CountryCode getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(CountryCode countryCode) {
		this.countryCode = countryCode;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}
}
