/*
 * Fixed set of three login methods: PIN, BIOMETRIC and OTHER.
 */
package dk.daldelia.android.model.login;

public enum LoginMethod {
	PIN,
	BIOMETRIC,
	OTHER
}
