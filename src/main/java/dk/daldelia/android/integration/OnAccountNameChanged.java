/*
 * Single-method callback interface for account name changes.
 */
package dk.daldelia.android.integration;

public interface OnAccountNameChanged {
	void onAccountNameChanged();
}
