/*
 * Two kinds of unit: UNIT and PART.
 */
package dk.daldelia.android.investment.model;

public enum UnitType {
  UNIT,
  PART
}
