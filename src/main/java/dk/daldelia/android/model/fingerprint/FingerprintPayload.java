/*
 * Mutable REST model holding three strings, an ldbId, a userId and a shaToken. Each is read and
 * written only through its plain getter and setter, with no checks on null or format.
 */
package dk.daldelia.android.model.fingerprint;

import dk.daldelia.android.model.RestApiModel;

public class FingerprintPayload implements RestApiModel {
	private static final long serialVersionUID = 1L;

	private String ldbId;
	private String userId;
	private String shaToken;

	public String getLdbId() {
		return ldbId;
	}

	public void setLdbId(String ldbId) {
		this.ldbId = ldbId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getShaToken() {
		return shaToken;
	}

	public void setShaToken(String shaToken) {
		this.shaToken = shaToken;
	}
}
