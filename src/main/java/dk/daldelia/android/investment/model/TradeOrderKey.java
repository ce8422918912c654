/*
 * Identifies an order by order id and deposit id, neither serialized.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface TradeOrderKey {

  @JsonIgnore
  String getDepositId();

  @JsonIgnore
  String getTradeOrderId();
}
