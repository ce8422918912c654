/*
 * Callback contract for outbox transfers: fetching details, editing the transfer or creditor,
 * asking for transfer confirmation, and handling a clearing question raised for a given exception
 * type.
 */
package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper;
import dk.daldelia.android.sharedpayment.model.PaymentTransfer;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;

public interface TransferCallback extends OutboxCallback {
    OutboxPaymentDetailsTransfer getDetails(Object id);
    void onEditTransfer(PaymentTransfer payment, Enum<?> actionType);
    void onEditCreditor(long sourceAccountNumber, long creditorId, String alias, boolean activate);
    void onSaveCreditor(long sourceAccountNumber, long creditorId, String alias);
    void transferConfirmationNeeded(String transfer);
    void clearingQuestionCalled(SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType typePPN);
}
