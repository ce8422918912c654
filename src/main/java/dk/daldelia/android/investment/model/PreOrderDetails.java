/*
 * Extends a trade order with label and value detail rows for display before the order is placed.
 * It can also carry the security details the order refers to.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

public class PreOrderDetails extends TradeOrder implements RestApiModel {

	private List<LabelValuePair> details;
	private SecurityDetailsModel securityDetailsModel;

	public List<LabelValuePair> getDetails() {
		return details;
	}

	public void setDetails(List<LabelValuePair> details) {
		this.details = details;
	}

	/**
	 * Excluded from JSON mapping in both directions, so this reference never travels to or from
	 * the server and must be set in the app.
	 */
	@JsonIgnore
	public SecurityDetailsModel getSecurityDetailsModel() {
		return securityDetailsModel;
	}

	@JsonIgnore
	public void setSecurityDetailsModel(SecurityDetailsModel securityDetailsModel) {
		this.securityDetailsModel = securityDetailsModel;
	}
}
