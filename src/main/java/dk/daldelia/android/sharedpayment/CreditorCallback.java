/*
 * Redeclares two TransferCallback methods, for editing and saving a creditor, under a
 * creditor-specific callback type.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.sharedpayment.outbox.TransferCallback;

public interface CreditorCallback extends TransferCallback {

	@Override
	public void onEditCreditor(long transferId, long action, String value, boolean isSuccess);

	@Override
	public void onSaveCreditor(long transferId, long action, String value);
}
