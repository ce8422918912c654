/*
 * Shows how far an order has been filled: the quantity traded, the quantity remaining, and
 * progress as a Factor. TradeOrderDetails carries it.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.RestApiModel;

public class TradeStatistics implements RestApiModel {

  private Quantity traded;
  private Quantity remaining;
  private Factor progress;

  public Quantity getTraded() {
    return traded;
  }

  public void setTraded(Quantity traded) {
    this.traded = traded;
  }

  public Quantity getRemaining() {
    return remaining;
  }

  public void setRemaining(Quantity remaining) {
    this.remaining = remaining;
  }

  public Factor getProgress() {
    return progress;
  }

  public void setProgress(Factor progress) {
    this.progress = progress;
  }
}
