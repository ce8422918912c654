/*
 * Selects whether ChangePinFragment changes an existing PIN or sets one.
 */
package dk.daldelia.android.login.login;

public enum ChangePinType {
    CHANGE_PIN, SET_PIN
}
