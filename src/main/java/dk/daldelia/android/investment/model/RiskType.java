/*
 * Risk levels as colours, with NONE for when no level applies.
 */
package dk.daldelia.android.investment.model;

public enum RiskType {
	GREEN, YELLOW, RED, NONE
}
