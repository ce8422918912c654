package dk.daldelia.android.investment.model;

/**
 * The type of {@link TradeOrder}.
 */
public enum TradeType {

  BUY,
  SELL
}
