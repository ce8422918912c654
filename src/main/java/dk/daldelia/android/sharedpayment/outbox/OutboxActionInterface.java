package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.TransferActionInterface;

/**
 * Outbox actions layered on top of the general transfer actions.
 */
public interface OutboxActionInterface extends TransferActionInterface {
    /**
     * Cancel the current outbox activity and go back to outbox overview.
     */
    void cancel();

    /**
     * Edit the current outbox fragment.
     */
    void edit();

    /**
     * Delete the current payment entry from outbox.
     */
    void deleteFromOutbox();

    /**
     * Pay from outbox.
     */
    void payFromOutbox();

    /**
     * Cancel the duplicate confirmation from the payment to outbox.
     */
    void duplicateConfirmationCancelled();

    /**
     * Confirm duplication of payment.
     */
    void duplicateConfirmed();

    /**
     * @return Get whether the outbox payment detail is an invoice.
     */
    boolean getInvoice();
}
