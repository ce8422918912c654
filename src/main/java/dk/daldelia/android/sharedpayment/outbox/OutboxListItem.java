package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

import java.io.Serializable;

/**
 * An outbox payment as handed to the fragment that shows its details.
 */
public class OutboxListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serializing this also serializes the wrapped payment, so that payment must be serializable
     * too.
     */
    private final OutboxPaymentListItem outboxPayment;

    public OutboxListItem(OutboxPaymentListItem outboxPayment) {
        this.outboxPayment = outboxPayment;
    }

    public OutboxPaymentListItem getOutboxPayment() {
        return outboxPayment;
    }
}
