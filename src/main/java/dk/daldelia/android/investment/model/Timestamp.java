package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.Date;

/**
 * A point in time with the server's display text for it.
 */
public class Timestamp implements RestApiModel {
	private Date timestamp;
	/**
	 * The server's text. It is not formatted from timestamp here, so setting one does not update
	 * the other.
	 */
	private String displayValue;

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
