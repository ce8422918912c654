/*
 * Input mode of an order, derived by TradeOrder.getTradeInputType from its amount.
 */
package dk.daldelia.android.investment.model;

public enum TradeInputType {
  AMOUNT,
  QUANTITY
}
