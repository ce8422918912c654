/*
 * Describes a security by its identifiers, name, type, source and current quote, which is made up
 * of the delay, the value and the intraday change. Quote fields can be refreshed from another
 * instance through setQuoteData, which also records when the refresh happened. Equality and
 * hashing depend only on the id, so instances with equal ids act as the same security in sets and
 * maps, whatever their quote data.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SecurityModel implements RestApiModel {
	private String id;
	private String sdcIdentifier;
	private String isin;
	private String countryCode;
	private String name;
	private int delay;
	private SecurityType securityType;
	private String source;
	private Amount value;
	private Change intradayChange;
	/**
	 * Wall-clock milliseconds of the last setQuoteData call. It stays 0 if that method has never
	 * applied data.
	 */
	private long timeQuoteDataLoaded;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSdcIdentifier() {
		return sdcIdentifier;
	}

	public void setSdcIdentifier(String sdcIdentifier) {
		this.sdcIdentifier = sdcIdentifier;
	}

	public String getIsin() {
		return isin;
	}

	public void setIsin(String isin) {
		this.isin = isin;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public SecurityType getSecurityType() {
		return securityType;
	}

	public void setSecurityType(SecurityType securityType) {
		this.securityType = securityType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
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

	/**
	 * Copies the quote fields (delay, value and intraday change) from the given
	 * model. The {@link #getTimeQuoteDataLoaded()} should return the time when
	 * this method was called.
	 */
	@JsonIgnore
	public void setQuoteData(SecurityModel quoteData) {
		// A null argument is ignored, leaving both the quote fields and the load time unchanged.
		// The value and change objects are shared with the source, not copied.
		if (quoteData != null) {
			delay = quoteData.getDelay();
			value = quoteData.getValue();
			intradayChange = quoteData.getIntradayChange();
			timeQuoteDataLoaded = System.currentTimeMillis();
		}
	}

	@JsonIgnore
	public long getTimeQuoteDataLoaded() {
		return timeQuoteDataLoaded;
	}

	@JsonIgnore
	public double getDoubleValue() {
		// Rebuilds the decimal from the unscaled long and the scale. For example, value 12345 with
		// scale 2 gives 123.45. A null value throws a NullPointerException.
		BigInteger bigValue = new BigInteger(String.valueOf(getValue().getValue()));
		BigDecimal decimal = new BigDecimal(bigValue, getValue().getScale());
		return decimal.doubleValue();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (object == null || !(object instanceof SecurityModel)) {
			return false;
		}

		SecurityModel other = (SecurityModel) object;
		// Two instances with null ids count as equal. Otherwise only the ids are compared.
		if (id == null) {
			return !(other.getId() != null);
		} else {
			return id.equals(other.getId());
		}
	}

	@Override
	public int hashCode() {
		// Hashes only the id, with 0 for null, which keeps it consistent with equals.
		return id == null ? 0 : id.hashCode();
	}
}
