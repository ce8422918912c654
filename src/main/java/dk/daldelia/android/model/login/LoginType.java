/*
 * Login types, with a lookup that returns null instead of throwing for unknown or null names.
 */
package dk.daldelia.android.model.login;

public enum LoginType {
	SSN,
	BANKID_NO,
	BANKID2_NO,
	BANKID_SE;

	public static LoginType valueOfNullSafe(String name) {
		for (LoginType loginType : LoginType.values()) {
			if (loginType.name().equals(name)) {
				return loginType;
			}
		}
		return null;
	}
}
