/*
 * Plain data holder for one price-history point, pairing a date with a closing value and set and
 * read only through its accessors.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Date;

/**
 * One point of a security's price history.
 */
public class DataPoint implements RestApiModel {
	private Date timestamp;
	/**
	 * A primitive double, so it reads 0 when never set.
	 */
	private double close;

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public double getClose() {
		return close;
	}

	public void setClose(double close) {
		this.close = close;
	}
}
