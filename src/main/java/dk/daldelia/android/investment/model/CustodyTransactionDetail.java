/*
 * Plain data holder for one custody transaction's detail view, filled through its setters and read
 * back through its getters, with no rule tying the three fields together.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * The details of one custody transaction: header, sub-header and label/value rows.
 */
public class CustodyTransactionDetail implements RestApiModel {
	private String header;
	private String subheader;
	/**
	 * The setter stores the list reference it is given and the getter hands back that same list,
	 * which stays null until set.
	 */
	private List<LabelValuePair> details;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getSubheader() {
		return subheader;
	}

	public void setSubheader(String subheader) {
		this.subheader = subheader;
	}

	public List<LabelValuePair> getDetails() {
		return details;
	}

	public void setDetails(List<LabelValuePair> details) {
		this.details = details;
	}
}
