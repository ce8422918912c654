package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A link to a sheet about a security.
 */
public class Link implements RestApiModel {
	private String title;
	/**
	 * Kept as a plain string; nothing here parses or checks it.
	 */
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
