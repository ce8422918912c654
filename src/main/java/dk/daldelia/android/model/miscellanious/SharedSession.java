/*
 * Immutable wrapper for one shared-session key. Jackson builds it through the private JsonCreator
 * constructor, and there is no setter, so the key cannot change afterwards.
 */
package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

public class SharedSession implements RestApiModel {
	private static final long serialVersionUID = 1L;

	final String sharedSessionKey;

	@JsonCreator
	private SharedSession(@JsonProperty("sharedSessionKey") String sharedSessionKey) {
		this.sharedSessionKey = sharedSessionKey;
	}
	
	public String getSharedSessionKey() {
		return sharedSessionKey;
	}
}
