/*
 * Adds Kid events to the outbox callbacks: editing or saving a creditor by payment id, creditor id
 * and name, editing a payment card, a finished payment, and a missing message to the receiver.
 */
package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;

/**
 * Standardised callback handling for Kid Outbox fragment and activity classes.
 */
public interface KidCallback extends OutboxCallback {

    void onEditCreditor(final long paymentId, final long creditorId, final String creditorName, final boolean showSuggestion);

    void onEditPayment(final OutboxDetailsPaymentCard payment, final Enum<?> changeToEnum);

    void onPaymentSucceeded();

    void onSaveCreditor(final long paymentId, final long creditorId, final String creditorName);

    void onMessageToReceiverNotFilled(final int title, final int message);
}
