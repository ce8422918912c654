/*
 * Full view of a single trade order. It extends TradeOrder with traded and remaining statistics,
 * label/value detail rows, and flags that say whether the order may be deleted or edited. The id,
 * deposit and amount fields and the key methods are inherited unchanged.
 */
package dk.daldelia.android.investment.model;

import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.RestApiModel;

import java.util.List;

/**
 * Representation of a trade order.
 */
public class TradeOrderDetails extends TradeOrder implements RestApiModel {

  private TradeStatistics tradeStatistics;
  private List<LabelValuePair> details;
  /**
   * Primitive flags default to false, so an order counts as neither deletable nor editable unless
   * the value is set.
   */
  private boolean deleteAllowed;
  private boolean editAllowed;

  public TradeStatistics getTradeStatistics() {
    return tradeStatistics;
  }

  public void setTradeStatistics(TradeStatistics tradeStatistics) {
    this.tradeStatistics = tradeStatistics;
  }

  public List<LabelValuePair> getDetails() {
    return details;
  }

  public void setDetails(List<LabelValuePair> details) {
    this.details = details;
  }

  public boolean isDeleteAllowed() {
    return deleteAllowed;
  }

  public void setDeleteAllowed(boolean deleteAllowed) {
    this.deleteAllowed = deleteAllowed;
  }

  public boolean isEditAllowed() {
    return editAllowed;
  }

  public void setEditAllowed(boolean editAllowed) {
    this.editAllowed = editAllowed;
  }
}
