package dk.daldelia.android.sharedpayment.outbox;

/**
 * Standardised callback handling for Outbox fragment and activity classes.
 *
 */
public interface OutboxCallback {
    void duplicateConfirmationNeeded(String creditorName, boolean appearsDuplicated);

    /**
     * The reference identifies the payment that was placed in the outbox.
     */
    void onPaymentOrTransferToOutboxSucceeded(final int reference);

    void onDeletionFromOutboxSucceeded();

    void onPaymentOrTransferFromOutboxSucceeded();

    void onFailed();
}
