/*
 * Enumerates the three edit modes New, ReadOnly and Edit, which carry no further data.
 */
package dk.daldelia.android.sharedpayment;

public enum EditMode {
	New, ReadOnly, Edit
}
