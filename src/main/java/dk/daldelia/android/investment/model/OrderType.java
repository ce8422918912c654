/*
 * Lists the kinds of order a deposit or security may allow, with UNKNOWN as a catch-all.
 */
package dk.daldelia.android.investment.model;

public enum OrderType {
	INSTANT, MARKET, ORDER, LIMITORDER, UNKNOWN
}
