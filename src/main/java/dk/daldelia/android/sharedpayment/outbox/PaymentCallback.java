/*
 * Callback contract for outbox giro payments: fetching card details, checking for an invoice,
 * editing the giro, and editing or saving the creditor.
 */
package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.model.PaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

public interface PaymentCallback extends OutboxCallback {
    OutboxDetailsPaymentCard getGiroDetails(Object id);
    void hasInvoice(Object id);
    void onEditGiro(PaymentCard payment, Enum<?> actionType);
    void onEditCreditor(long sourceAccountNumber, long creditorId, String alias, boolean activate);
    void onSaveCreditor(long sourceAccountNumber, long creditorId, String alias);
}
