package dk.daldelia.android.pushmessage;

/**
 * Interface for executing actions after a message service token registration.
 * <br><br>
 * Implement this interface and methods onRegistrationSuccess() and onRegistrationError() to specify what should
 * happen after the registration has finished
 */
public interface OnMessageServiceTokenRegistration {
    /**
     * Called upon successful token registration
     */
    void onRegistrationSuccess();

    /**
     * Called upon any failure during token registration
     */
    void onRegistrationError();
}
