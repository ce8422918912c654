/*
 * Callbacks for an e-payment being deleted, paid or moved to the outbox; OverviewService clears
 * its overview on each of the three.
 */
package dk.daldelia.android.integration;

/**
 * Lytter pÃ¥ E-Payments
 */
public interface OnEPaymentChanged {

    void onEPaymentDeleted();

    void onEPaymentPayed();

    void onEPaymentOutboxed();


}
