/*
 * Three actions on a trade order: create, edit or delete.
 */
package dk.daldelia.android.investment.model;

public enum TradeOrderAction {
  CREATE,
  EDIT,
  DELETE
}
