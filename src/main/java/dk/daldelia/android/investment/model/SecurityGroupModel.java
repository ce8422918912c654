package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * One group of a security search: the type, the total number of results and the items loaded so far.
 */
public class SecurityGroupModel implements RestApiModel {
	private SecurityType type;
	/**
	 * The server's text for type, for display.
	 */
	private String localizedType;
	/**
	 * The total number of results found. It may be larger than the size of items when only part of
	 * the group has been loaded.
	 */
	private int results;
	private List<SecurityModel> items;

	public SecurityType getType() {
		return type;
	}

	public void setType(SecurityType type) {
		this.type = type;
	}

	public String getLocalizedType() {
		return localizedType;
	}

	public void setLocalizedType(String localizedType) {
		this.localizedType = localizedType;
	}

	public int getResults() {
		return results;
	}

	public void setResults(int results) {
		this.results = results;
	}

	public List<SecurityModel> getItems() {
		return items;
	}

	public void setItems(List<SecurityModel> items) {
		this.items = items;
	}
}
