/*
 * Declares three form actions: an error check, adding to the outbox, and paying.
 */
package dk.daldelia.android.sharedpayment;

public interface TransferActionInterface {

    boolean hasErrors();

    void startAddToOutbox();

    void pay();
}
