/*
 * Whether a text fragment's field can be edited or is read-only.
 */
package dk.daldelia.android.wizard;

public enum Mode {
    Edit,
    ReadOnly
}
