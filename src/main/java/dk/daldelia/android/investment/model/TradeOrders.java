/*
 * Groups list items into active and completed arrays. Neither array has a default, so each stays
 * null until it is set, and callers must handle null as well as empty.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Representation of the active and completed trade orders.
 */
public class TradeOrders implements RestApiModel {

  private TradeOrderListItem[] active;
  private TradeOrderListItem[] completed;

  public TradeOrderListItem[] getActive() {
    return active;
  }

  public void setActive(TradeOrderListItem[] active) {
    this.active = active;
  }

  public TradeOrderListItem[] getCompleted() {
    return completed;
  }

  public void setCompleted(TradeOrderListItem[] completed) {
    this.completed = completed;
  }
}
