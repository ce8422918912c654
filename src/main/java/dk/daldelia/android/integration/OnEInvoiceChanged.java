/*
 * Callbacks signalling that an e-invoice was deleted or paid, with one method per event.
 */
package dk.daldelia.android.integration;

/**
 * Lytter pÃ¥ E-Fakturaer
 */
public interface OnEInvoiceChanged {

    void onEInvoiceDeleted();

    void onEInvoicePayed();

}
