/*
 * Callbacks for trade orders being created or deleted; OverviewService clears its overview on
 * both.
 */
package dk.daldelia.android.integration;

/**
 * Lytter pÃ¥ handelsordre
 */
public interface TradeOrderListener {

  void onOrderCreated();

  void onOrderDeleted();

}
