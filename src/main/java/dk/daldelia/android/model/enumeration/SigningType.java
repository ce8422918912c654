/*
 * Two signing types, BIOMETRIC_TOKEN and PIN_OTP, declared in that order.
 */
package dk.daldelia.android.model.enumeration;

public enum SigningType {
    BIOMETRIC_TOKEN, PIN_OTP
}
