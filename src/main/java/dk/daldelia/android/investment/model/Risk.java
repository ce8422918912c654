package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The risk class of a security: its label and colour code.
 */
public class Risk implements RestApiModel {
	private String description;
	/**
	 * Kept as the server's string; nothing in this class parses it into a colour.
	 */
	private String colorCode;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}
}
