package dk.daldelia.android.investment.model;

/**
 * The type of {@link SecurityModel}
 */
public enum SecurityType {

  SHARE,
  BOND,
  FUND
}
