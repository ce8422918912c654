/*
 * Single-method callback interface for changes to the accounts.
 */
package dk.daldelia.android.integration;

public interface OnAccountsChanged {

    public void onAccountsChanged();

}
