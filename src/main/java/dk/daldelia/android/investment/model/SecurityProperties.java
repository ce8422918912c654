/*
 * Two feature flags for a security, read through get-prefixed boolean accessors; both default to
 * false.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class SecurityProperties implements RestApiModel {
	private boolean autoUpdate;
	private boolean history;

	public boolean getAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public boolean getHistory() {
		return history;
	}

	public void setHistory(boolean history) {
		this.history = history;
	}
}
