/*
 * Callbacks a fingerprint login or enrolment sends to its caller: setup and capability failures,
 * framework errors and hints, and success awaiting encryption or decryption.
 */
package dk.daldelia.android.fingerprint;

public interface FingerprintAuthentication {
    void onFingerprintProcessFailed(String errorMsg);

    void onFingerprintCapabilityCheckFailed(String errorMsg);

    void onAuthenticationFailed(String errorMsg);

    void onAuthenticationError(int errMsgId, String errorMsg);

    void onAuthenticationHelp(int helpMsgId, String helpMsg);

    void onAuthenticationSucceededAwaitingEncryption();

    void onAuthenticationSucceededAwaitingDecryption();
}
